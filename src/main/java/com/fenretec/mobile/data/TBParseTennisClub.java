package com.fenretec.mobile.data;

/**
 * TBParseTennisClub data class (provided by Parse.com)
 * 
 * this class is not used any longer: TennisClubs are managed as part of users and not any longer as distributed
 * entities in an own class
 */
@Deprecated
public class TBParseTennisClub
{
    /**
     * Only the class name remains; no field keys are defined here.
     */
    public static final String PARSE_CLASS_NAME   = "TennisClub";
}
