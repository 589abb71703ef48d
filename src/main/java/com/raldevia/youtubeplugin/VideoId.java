/*
 * Tags an id as a single video, whose id the player uses directly.
 */
package com.raldevia.youtubeplugin;

public class VideoId extends YouTubeId
{
	public VideoId( String pId )
	{
		super(pId);
	}
}
