package com.raldevia.youtubeplugin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.NodeList;

/**
 * Looks up YouTube stream addresses and playlist videos.
 */
public class YouTubeUtility
{
	/**
	 * Playable formats from lowest to highest quality, walked down when the wanted one is missing
	 */
	private static final int[] FORMATS_BY_QUALITY = { 17, 36, 18, 22, 37 };

	private static final String YOUTUBE_NAMESPACE = "http://gdata.youtube.com/schemas/2007";

	/**
	 * Returns the stream address of the video in the wanted format, or with fallback in the best lower
	 * format the video has; null when there is none.
	 */
	public static String calculateYouTubeUrl( String pYouTubeFmtQuality, boolean pFallback, String pYouTubeVideoId ) throws Exception
	{
		HttpClient lClient = new DefaultHttpClient();
		HttpResponse lResponse = lClient.execute(new HttpGet(MediaStream.YOUTUBE_VIDEO_INFORMATION_URL + pYouTubeVideoId));
		Map<String, String> lInfo = parseQuery(EntityUtils.toString(lResponse.getEntity(), "UTF-8"));

		String lStreamMap = lInfo.get("url_encoded_fmt_stream_map");
		if ( lStreamMap == null )
		{
			return null;
		}

		// Each stream is itself a query string: itag=18&url=...
		List<Format> lFormats = new ArrayList<Format>();
		List<String> lUrls = new ArrayList<String>();
		for ( String lStream : lStreamMap.split(",") )
		{
			Map<String, String> lStreamInfo = parseQuery(lStream);
			if ( lStreamInfo.get("itag") != null && lStreamInfo.get("url") != null )
			{
				lFormats.add(new Format(lStreamInfo.get("itag")));
				lUrls.add(lStreamInfo.get("url"));
			}
		}

		Format lFormat = new Format(pYouTubeFmtQuality);
		int lStep = -1;
		for ( int i = 0; i < FORMATS_BY_QUALITY.length; i++ )
		{
			if ( FORMATS_BY_QUALITY[i] == lFormat.getId() )
			{
				lStep = i;
			}
		}
		while ( pFallback && !lFormats.contains(lFormat) && lStep > 0 )
		{
			lFormat = new Format(FORMATS_BY_QUALITY[--lStep]);
		}

		int lIndex = lFormats.indexOf(lFormat);
		return lIndex < 0 ? null : lUrls.get(lIndex);
	}

	/**
	 * Returns the video id of the newest entry in the playlist's Atom feed, or null when it has none.
	 */
	public static String queryLatestPlaylistVideo( PlaylistId pPlaylistId ) throws Exception
	{
		URL lUrl = new URL(MediaStream.YOUTUBE_PLAYLIST_ATOM_FEED_URL + pPlaylistId.getId() + "?v=2&orderby=published&max-results=1");
		InputStream lStream = lUrl.openStream();
		try
		{
			DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
			lFactory.setNamespaceAware(true);
			NodeList lVideoIds = lFactory.newDocumentBuilder().parse(lStream).getElementsByTagNameNS(YOUTUBE_NAMESPACE, "videoid");
			return lVideoIds.getLength() == 0 ? null : lVideoIds.item(0).getTextContent().trim();
		}
		finally
		{
			lStream.close();
		}
	}

	private static Map<String, String> parseQuery( String pQuery ) throws Exception
	{
		Map<String, String> lValues = new HashMap<String, String>();
		for ( String lPair : pQuery.split("&") )
		{
			int lEquals = lPair.indexOf('=');
			if ( lEquals > 0 )
			{
				lValues.put(URLDecoder.decode(lPair.substring(0, lEquals), "UTF-8"), URLDecoder.decode(lPair.substring(lEquals + 1), "UTF-8"));
			}
		}
		return lValues;
	}
}
