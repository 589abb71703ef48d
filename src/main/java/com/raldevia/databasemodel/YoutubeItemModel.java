/*
 * Plain holder for one video entry: title, description, thumbnail and video URLs, and video id,
 * with no Gson annotations or decoding.
 */
package com.raldevia.databasemodel;

public class YoutubeItemModel
{
    public String title;
    public String description;
    public String thumbURL;
    public String videoURL;
    public String videoId;
}
