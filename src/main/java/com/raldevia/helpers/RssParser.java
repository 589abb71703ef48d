package com.raldevia.helpers;

import android.text.Html;

import com.raldevia.databasemodel.RSSItemModel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects RSS items. An item is added to the list only when its link text
 * arrives, so an item without a link is never added.
 */
public class RssParser extends DefaultHandler {
	private List<RSSItemModel> list = new ArrayList<RSSItemModel>();
	private RSSItemModel data;
	private String strLink = "", strTitle = "";
	private boolean link = false, title = false, isItem = false;

	public List<RSSItemModel> getList() {
		return list;
	}

	public String getLink() {
		return strLink;
	}

	public String getTitle() {
		return strTitle;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Resets the state for each parse, so the same handler can be reused.
		list = new ArrayList<RSSItemModel>();
		data = new RSSItemModel();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		try {
			if (localName.equals("item")) {
				// isItem is never cleared, so titles and links before the first item are ignored
				// and all later ones are accepted.
				isItem = true;
			} else if (localName.equals("title")) {
				title = true;

			} else if (localName.equals("link")) {
				link = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		try {
			if (localName.equals("link")) {
				link = false;
			} else if (localName.equals("title")) {
				title = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			// text of an item's title
			if (isItem && title) {
				data.headline = Html.fromHtml(
						new String(ch, start, length)).toString();
				title = false;

				// text of an item's link; completes the item
			} else if (isItem && link) {
				data.url = Html.fromHtml(
						new String(ch, start, length)).toString();
				
				link = false;
				
				list.add(data);
				data = new RSSItemModel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
