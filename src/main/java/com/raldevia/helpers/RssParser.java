package com.raldevia.helpers;

import android.text.Html;

import com.raldevia.databasemodel.RSSItemModel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects RSS items. An item is added to the list only when its link element
 * ends holding text, so an item without a link is never added.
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
				strTitle = "";
			} else if (localName.equals("link")) {
				link = true;
				strLink = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		try {
			// The text may arrive in several chunks (e.g. around an entity), so it is decoded
			// only once the element ends.
			if (localName.equals("link")) {
				link = false;
				// text of an item's link; completes the item
				if (strLink.length() > 0) {
					data.url = Html.fromHtml(strLink).toString();
					list.add(data);
					data = new RSSItemModel();
				}
			} else if (localName.equals("title")) {
				title = false;
				// text of an item's title
				if (strTitle.length() > 0)
					data.headline = Html.fromHtml(strTitle).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			// each chunk of an item's title or link text
			if (isItem && title) {
				strTitle += new String(ch, start, length);
			} else if (isItem && link) {
				strLink += new String(ch, start, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
