/*
 * Holds one received rating: the sender's name, age and photo, a comment, a score and a time.
 * compareTo orders larger timestamps first, so sorting by natural order gives a newest-first list.
 */
package com.fenretec.mobile.data;

import java.io.Serializable;

/**
 * A rating that a user received, as shown in the ratings list; ordered newest first.
 */
public class RatingNew implements Serializable, Comparable<RatingNew>
{
    private static final long serialVersionUID = 1L;

    private String name;
    private int age;
    private String comment;
    private Integer rating;
    private String sender;
    private Long timestamp;
    private String photo;

    public RatingNew()
    {
    }

    @Override
    public int compareTo(RatingNew another)
    {
        // A missing timestamp counts as 0. For example, 200 against 100 gives -1, so the first
        // rating sorts first; 100 against null gives -1; two nulls are equal.
        long mine = timestamp == null ? 0 : timestamp;
        long other = another.getTimestamp() == null ? 0 : another.getTimestamp();
        return mine > other ? -1 : (mine == other ? 0 : 1);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getAge()
    {
        return age;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Null until setRating is called; the setter takes an int, so once a value is set it is never
     * null again.
     */
    public Integer getRating()
    {
        return rating;
    }

    public void setRating(int rating)
    {
        this.rating = rating;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    /**
     * Null until setTimestamp is called; compareTo treats that null as 0.
     */
    public Long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }
}
