package SelbeBex.api;

/**
 * 
 *
 * Definition of Error return codes.
 */
public class PalErr {
  /**
   * Result codes given to palAttachCallback; 0 means the attach succeeded.
   */
  public static final int SUCCESS  = 0;
  /**
   * Value borrowed from HTTP 403; returned when attach is refused.
   */
  public static final int FORBIDDEN  = 403; // taken from http	
}
