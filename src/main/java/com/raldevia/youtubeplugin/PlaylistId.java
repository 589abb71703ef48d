/*
 * Tags an id as a playlist, which the player passes to queryLatestPlaylistVideo.
 */
package com.raldevia.youtubeplugin;

public class PlaylistId extends YouTubeId
{
	public PlaylistId( String pId )
	{
		super(pId);
	}
}
