package com.raldevia.youtubeplugin;

/**
 * An id given to the player, either of a video or of a playlist.
 */
public abstract class YouTubeId
{
	protected String mId;

	public YouTubeId( String pId )
	{
		mId = pId;
	}

	public String getId()
	{
		return mId;
	}
}
