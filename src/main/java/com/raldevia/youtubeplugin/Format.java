/*
 * Wraps an integer format id and compares two formats by that id alone.
 */
package com.raldevia.youtubeplugin;

public class Format
{
	protected int mId;

	public Format( String pFormatString )
	{
		// Keeps only the text before the first slash, so "22/x" gives 22; a non-numeric lead field
		// throws NumberFormatException.
		mId = Integer.parseInt(pFormatString.split("/")[0]);
	}

	public Format( int pId )
	{
		mId = pId;
	}

	public int getId()
	{
		return mId;
	}

	@Override
	public boolean equals( Object pObject )
	{
		return (pObject instanceof Format) && (((Format) pObject).mId == mId);
	}
}
