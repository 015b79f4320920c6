/*
 * Scores a user up to 5 by averaging the numeric ratings they received and adding a bonus for
 * having a profile picture, with each part halved and capped at 2.5.
 */
package com.fenretec.mobile.util;

import android.util.Log;

import com.dalnolor.android.utils.common.Utils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.fenretec.mobile.data.RatingNew;

import java.util.List;

public class RatingEngine
{
	final static private String TAG = RatingEngine.class.getSimpleName();
	
	/**
	 * Gives 0.4 when the profilePic field holds a file, else 0.0.
	 */
	private static final double getAchivementScore(ParseUser user)
	{
		double score = 0.0d;
		ParseFile avatarFile = user.getParseFile("profilePic");
		if (avatarFile != null)
		{
			score += 0.4d;
			Log.d(TAG, " getAchivementScore: added score for photo.");
		}
		return score;
	}

	/**
	 * Example: ratings 4, 5 and null average to 4.5, halved to 2.25; with a photo, 0.4 halves to
	 * 0.2, giving 2.45.
	 */
	public static final double getRating(ParseUser user, List<RatingNew> ratings)
	{
		double referenceScore = (getReferenceScore(user, ratings) / 2.0d);
		double achivementScore = (getAchivementScore(user) / 2.0d);
		if (referenceScore > 2.5d)
		{
			referenceScore = 2.5d;
		}
		if (achivementScore > 2.5d)
		{
			achivementScore = 2.5d;
		}
		Log.d(TAG, " getRating: for userId=" + user.getObjectId() + ",  weighted reference score=" + referenceScore + ", weighted achivement score=" + achivementScore);
		return referenceScore + achivementScore;
	}
	
	/**
	 * Skips null values so they add to neither the sum nor the count; an empty list gives 0.0.
	 */
	private static final double getReferenceScore(ParseUser user, List<RatingNew> ratings)
	{
		double score = 0.0;
		if (Utils.isNotEmpty(ratings))
		{
			int numberOfRatings = 0;
			double summOfRatings = 0.0;
			for (RatingNew rating : ratings)
			{
				Integer currentValue = rating.getRating();
				if (currentValue != null)
				{
					summOfRatings += currentValue;
					numberOfRatings++;
				}
			}
			// If every rating is null, the score stays 0.0.
			if (numberOfRatings > 0)
				score = summOfRatings / (double)numberOfRatings;
		}
		return score;
	}

}
