package com.raldevia.adapters;

import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

/**
 * Pager of section cards. Tapping a card calls navigateToSectionWithID, so the activity passed in
 * must be a MainActivity, or the cast in the click handler throws.
 */
public class SlidingHomePagerAdapter extends PagerAdapter{
	
	private SherlockFragmentActivity fragmentActivity;
	private ArrayList<SectionContainer> sectionContainerList; 
	private LayoutInflater inflater;
	private LinearLayout mainLinear;
	private LinearLayout widgetLinear;
	private TextView tview;
	/**
	 * mainLinear, widgetLinear and tview are overwritten by each instantiateItem call, so they
	 * only ever refer to the most recently created page.
	 */
	int currentOrientation;

	public SlidingHomePagerAdapter(SherlockFragmentActivity fActivity, ArrayList<SectionContainer> items) {
		super();

		this.fragmentActivity = fActivity;
		this.sectionContainerList = items;
		this.inflater = LayoutInflater.from(fragmentActivity);
		
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, final int position) {      
    	//Inflate sliding_home_item xml.
    	mainLinear = (LinearLayout) inflater.inflate(R.layout.sliding_home_item, null);
    	
    	mainLinear.setGravity(Gravity.CENTER);
    	widgetLinear = (LinearLayout) mainLinear.findViewById(R.id.widgetLinear);
    	
		widgetLinear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Call MainActivity to make it load the section view based on the tab id. 
				((MainActivity)fragmentActivity).navigateToSectionWithID(sectionContainerList.get(position).tab_id);
			}
		});
		     
        tview = (TextView) mainLinear.findViewById(R.id.widgetTitle);
        String titleTextString = sectionContainerList.get(position).getTabText().trim();
        tview.setText(titleTextString);
        tview.setSingleLine();
        
        ImageView iv1 = (ImageView) mainLinear.findViewById(R.id.widgetImage);
        
        GlobalValues.getMediaLoader().displayImageWithId(sectionContainerList.get(position).featuredImageId, iv1, 800, null);
        
        int width;
        int height;
		
        //Get the dimensions of the device screen. 
        final CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
			
		//Get the screen width
		width = screenDimensions.getWidth();
		
		currentOrientation = screenDimensions.getOrientation();
		
		//if orientation is portrait
	        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
	        {
	        	//Set the width as three quarters of the screen width
	            width -= width/4;
	        }
	        //otherwise
	        else
	        {
	        	//Set the width as half of the screen width
	        	width /= 2;
	        }
            
            //if orientation is landscape
	        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	//Set the height relative to the width (Here the ratio is 4:3)
	            height = (width/4)*3;
		        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(width, height);        
		        iv1.setLayoutParams(imageLayoutParams);		
	        }
	        //otherwise
	        else
	        {
	        	//Set the height relative to the width (Here the ratio is 3:4)
	            height = (width/3)*4;
	            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);        
		        iv1.setLayoutParams(imageLayoutParams);			
	        }
	        
        
        // The page is added to the container before it is returned. destroyItem removes this same
        // object, and isViewFromObject relies on the returned object being the view itself.
        container.addView(mainLinear);
        
        //In landscape, let the widget layout wrap its content and center it.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        	widgetLinear.setLayoutParams(params);
        	mainLinear.setGravity(Gravity.CENTER);
        }
        
        return mainLinear;    	
           
    }
	
	 @Override 
    public void destroyItem(ViewGroup container, int position, Object object) {
           
    	container.removeView((View) object); 
    }
    
    @Override    
    public int getCount() 
    {        
    	return sectionContainerList.size();   
    }
    
    @Override    
    public boolean isViewFromObject(View view, Object object) { 
           
    	return view == object;    
    }
	

}
