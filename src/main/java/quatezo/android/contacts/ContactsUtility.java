/*
 * Static helpers that turn stored presence data into text, icons and colors for contact views, and
 * that format and round presence end times. The two public update methods differ only in whether
 * the color view gets a circle drawable or a flat color, and both delegate to
 * _updatePresenceViews. That method picks a base state from network availability and registration,
 * lets a rich activity override it, and appends an end-time suffix built with convertMillis and
 * getRoundedTime. An active or ringing call can then override the result, and finally everything
 * is written to the supplied views, skipping any view passed as null.
 */
package quatezo.android.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.settings.SettingsView;

public class ContactsUtility
{
  private static final String LOG_TAG = "ContactsUtility";
  
  /**
   * Decodes a bit mask into comma-separated names by trying the values 16, 8, 4, 2 and 1 in turn
   * and subtracting each one that still fits. Only 4, 2 and 1 produce names; 16 and 8 are consumed
   * without a name. Example: 5 gives ENTERPRISE at value 4, then PRIVATE at value 1, so the result
   * is "ENTERPRISE,PRIVATE". An input of 0 returns the empty string.
   */
  public String getContactFilterNames(int contactFilter)
  {
    String names = "";
    
    int value = 16;
    
    while (contactFilter != 0)
    {
      int newFilter = contactFilter - value;
      
      // A non-negative remainder means this bit is set in what is left of the mask.
      if (newFilter >= 0)
      {
        contactFilter = newFilter;
        
        switch (value)
        {
          case 1:
            names = names.equals("") ? "PRIVATE" : names + ",PRIVATE";
            break;
            
          case 2:
            names = names.equals("") ? "CORPORATE" : names + ",CORPORATE";
            break;
            
          case 4:
            names = names.equals("") ? "ENTERPRISE" : names + ",ENTERPRISE";
            break;
            
          default:
        }
      }
      
      // Halving moves to the next lower bit, so names appear highest bit first.
      value /= 2;
    }
    
    return names;
  }
  
  // end-date presence
  public static String convertMillis(long millis, boolean timeDurationFormat)
  {
    // With timeDurationFormat the value is treated as a duration and shown as hours and minutes,
    // with seconds and whole days dropped. For example, 5,400,000 ms is 90 minutes and gives "1hr
    // 30min " with a trailing space, while anything under a minute gives an empty string.
    // Otherwise the value is an absolute time, formatted as a day/month/year date in the default
    // time zone.
    String str = "";

    if (timeDurationFormat)
    {
      int minutes = (int) ((millis / (1000 * 60)) % 60);
      int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
  
  
      if (hours > 0)
      {
        str = hours + "hr ";
      }
  
      if (minutes > 0)
      {
        str += minutes + "min ";
      }
    }
    else
    {
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyy");
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(millis);
      str = df.format(cal.getTime());
    }
    
    return str;
  }

  /**
   * Returns the time left until millis, rounded up to the next 5-minute step, or 0 when millis is
   * not in the future. Seconds are dropped before rounding, and whole days are dropped by the
   * modulo 24. Example: a target 1 h 12 min 40 s ahead gives 12 minutes with remainder 2, which
   * rounds to 15, so the result is 4,500,000 ms.
   */
  public static long getRoundedTime(long millis)
  {
    final long currentTime = System.currentTimeMillis();

    long roundedTime = 0;

    if (millis > currentTime)
    {
      // calc how long it takes involve minutes
      int diffMinutes = (int) (((millis - currentTime) / (1000 * 60)) % 60);
      int diffHours = (int) (((millis - currentTime) / (1000 * 60 * 60)) % 24);

      int mod5 = diffMinutes % 5;

      if (mod5 != 0)
      {
        diffMinutes += 5 - mod5;
        diffMinutes += (diffMinutes == (diffMinutes + 1)) ? 5 : 0;

        // A round-up that reaches 60 carries into the hour, so 57 minutes ahead becomes one hour
        // and zero minutes.
        if (diffMinutes == 60)
        {
          diffHours += 1;
          diffMinutes = 0;
        }
      }

      // The result is a duration, not a timestamp, and _updatePresenceViews passes it to
      // convertMillis in duration mode.
      roundedTime = diffHours * 60 * 60 * 1000 + diffMinutes * 60 * 1000;
    }

    return roundedTime;
  }

  /**
   * Null, empty or unknown state strings all yield false; otherwise the answer comes from the
   * matching rich presence definition.
   */
  public static boolean isRichPresenceRed(String richPresenceState)
  {
    boolean isRed = false;
    
    if ((richPresenceState != null) && !richPresenceState.equals(""))
    {
      RichPresenceState richState = Data.getRichPresenceState(richPresenceState);
      
      if (richState != null)
      {
        isRed = richState.isRedActivity();
      }
    }
    
    return isRed;
  }
  
  /**
   * Variant that paints activityColorView with the flat presence color instead of a circle
   * drawable.
   */
  public static void updatePresenceViewsNoCircle(String userId, boolean showCallState, boolean considerCustomNote, TextView activityTextView, ImageView activityImageView,
                                                 View activityColorView, View contactPresenceLayout, ImageView callStateImageView)
  {
    _updatePresenceViews(userId, showCallState, considerCustomNote, activityTextView, activityImageView, activityColorView, contactPresenceLayout, callStateImageView, false);
  }
  
  /**
   * Variant that sets the state's circle drawable as the background of activityColorView.
   */
  public static void updatePresenceViews(String userId, boolean showCallState, boolean considerCustomNote, TextView activityTextView, ImageView activityImageView,
                                         View activityColorView, View contactPresenceLayout, ImageView callStateImageView)
  {
    _updatePresenceViews(userId, showCallState, considerCustomNote, activityTextView, activityImageView, activityColorView, contactPresenceLayout, callStateImageView, true);
  }

  // @param userId                      => User id, whose presence information is actually set in the views
  // @param showCallState               => True, if a call state should be visualized in the view
  // @param considerCustomNote          => True, if the custom note (note) should be visualized in the view
  // @param activityTextView            => View, showing the status text
  // @param activityImageView           => View, showing an icon depending on the status
  // @param activityColorView           => View, showing a color based on the status
  // @param contactPresenceLayout       => Layout, containing all views
  // @param callStateImageView          => View, showing an icon, if there is a call in progress
  // @param useCircle                   => True, if a round colored(circle) should be set to [activityColorView]
  private static void _updatePresenceViews(String userId, boolean showCallState, boolean considerCustomNote, TextView activityTextView, ImageView activityImageView,
                                          View activityColorView, View contactPresenceLayout, ImageView callStateImageView, boolean useCircle)
  {
    // The value -1 means nothing was chosen for that resource or color; the view updates at the
    // end then hide the matching view.
    String activityText = "";
    Drawable activityImage = null;
    int activityCircle = -1; // resource
    int activityColor = -1;
    int activityCallState = -1; // resource
    boolean showPresencePanel = false;
    
    // The panel is shown only for a non-empty user id while presence is enabled in settings. A
    // missing presence record turns it off again further down.
    if ((userId != null) && ((userId == null) || (userId.length() != 0)) && SettingsView.isPresenceAvailable())
    {
      showPresencePanel = true;
    }
    
    // Without network, every other user is shown with the UNKNOWN definition and no call state.
    // The local user still goes through the stored presence below.
    if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) &&
         (userId != null) && !userId.equals(UserInfo.getUserId()))
    {
      PresenceDefinitions presenceOffline = PresenceDefinitions.get("UNKNOWN");
      
      activityText = presenceOffline.getDescription();
      activityImage = presenceOffline.getDrawable();
      activityCircle = presenceOffline.getCircleDrawable();
      activityColor =  presenceOffline.getColor();
    }
    else
    {
      PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(userId);

      if (presenceInfo != null)
      {
        ClientLog.v(LOG_TAG, "userId=" + userId + " presenceFragment=" + presenceInfo.getActivity() + " callState=" + presenceInfo.callStatePresence);
        
        // The registration flag sets the base state: the exact string "false" means OFFLINE, and
        // any other non-null value means ONLINE.
        if (presenceInfo.registered != null)
        {
          PresenceDefinitions presence;
          
          if (presenceInfo.registered.equals("false"))
          {
            presence = PresenceDefinitions.get("OFFLINE");
          }
          else
          {
            presence = PresenceDefinitions.get("ONLINE");
          }
          
          activityText = presence.getDescription();
          activityImage = presence.getDrawable();
          activityCircle = presence.getCircleDrawable();
          activityColor =  presence.getColor();
        }

        // A non-empty activity replaces the image, circle and color with those of its rich state.
        // The text changes only for Teams activities, or when an activity label exists; in that
        // case a custom note wins if considerCustomNote is set.
        if (presenceInfo.activity.length() > 0)
        {
          RichPresenceState richState = null;
          if(!presenceInfo.enhancedActivity.isEmpty()){
            //  Enhanced presence information based on activity
            richState = Data.getRichPresenceStateEnhanced(presenceInfo);
          }else{
            richState = Data.getRichPresenceState(presenceInfo.getActivity());
          }
          if (richState != null)
          {
            activityImage = richState.getDrawable();
            activityCircle = richState.getCircleDrawable();
            activityColor = richState.getColor();
            
            if(richState.isTeamsActivity()){
              activityText = presenceInfo.getEnhancedActivityLocalized();
            }else if(presenceInfo.activityLabel != null && !presenceInfo.activityLabel.equals("")) {
              if((presenceInfo.note != null) && !presenceInfo.note.equals("") && considerCustomNote)
              {
              activityText = presenceInfo.note;
              }
              else
              {
                activityText = richState.getDescription();
              }
            }
          }
          // The end-time suffix is added only to non-empty text, so a state without text never
          // shows a bare date or duration.
          if ((presenceInfo.validUntilMillis != null) && !presenceInfo.validUntilMillis.equals("") && (activityText.length() > 0))
          {
            try
            {
              long endMillis = Long.parseLong(presenceInfo.validUntilMillis);
              boolean calculateShort = false;

              // For states that are not end-date activities, the value is shown as remaining time
              // rounded up to 5 minutes. For end-date states, or when no rich state matched, it is
              // shown as a date, and only while that date lies in the future.
              if ((richState != null) && !richState.isEndDateActivity())
              {
                // there is an activity-daily but it is inactive, so make a short difference calc
                calculateShort = true;
              }

              long now = new Date().getTime();

              if ((!calculateShort && (endMillis > now)) || calculateShort)
              {
                if(calculateShort)
                {
                  // get minutes and hours, round it to 5 minutes intervals
                  endMillis = getRoundedTime(endMillis);
                }

                activityText += " " + convertMillis(endMillis, calculateShort);
              }
            }
            catch (Exception e)
            {
              // A non-numeric validUntilMillis is logged, and the text stays without a suffix.
              ClientLog.e(LOG_TAG, "updatePresenceViews exception: " + e.getMessage());
            }
          }
        }
        
        // If a call is in progress, we set the call state only
        if (showCallState && presenceInfo.isTalking())
        {
          // Talking replaces everything chosen above with BUSY. The ringing branch is only checked
          // when the user is not talking, so talking takes precedence.
          PresenceDefinitions presence = PresenceDefinitions.get("BUSY");
          
          activityText = presence.getDescription();
          activityImage = presence.getDrawable();
          activityCircle = presence.getCircleDrawable();
          activityColor = presence.getColor();
          
          // Set call state icon, if certain presence states are not active
          if ((callStateImageView != null) && !presenceInfo.isRedState())
          {
            // When the activity icon maps to a definition, its text, image and circle replace
            // BUSY's, but the BUSY color stays. In red states the plain BUSY look is kept.
            PresenceDefinitions presence2 = PresenceDefinitions.get(presenceInfo.getActivityIcon());
            
            if (presence2 != null)
            {
              if ((presenceInfo.note != null) && !presenceInfo.note.equals("") && considerCustomNote)
              {
                activityText = presenceInfo.note;
              }
              else
              {
                activityText = presence2.getDescription();
              }

              activityImage = presence2.getDrawable();
              activityCircle = presence2.getCircleDrawable();
            }
            
            // The red dial icon is set only inside this branch, so a missing callStateImageView or
            // a red state leaves the call icon hidden.
            activityCallState = R.drawable.dial_button_red;
          }
        }
        else if (showCallState && presenceInfo.isRinging())
        {
          // Ringing follows the same rules as talking, with the RINGING definition and a yellow
          // dial icon.
          PresenceDefinitions presence = PresenceDefinitions.get("RINGING");
          
          activityText = presence.getDescription();
          activityImage = presence.getDrawable();
          activityCircle = presence.getCircleDrawable();
          activityColor = presence.getColor();
          
          // Set call state icon, if certain presence states are not active
          if ((callStateImageView != null) && !presenceInfo.isRedState())
          {
            PresenceDefinitions presence2 = PresenceDefinitions.get(presenceInfo.getActivityIcon());
            
            if (presence2 != null)
            {
              if ((presenceInfo.note != null) && !presenceInfo.note.equals("") && considerCustomNote)
              {
                activityText = presenceInfo.note;
              }
              else
              {
                activityText = presence2.getDescription();
              }

              activityImage = presence2.getDrawable();
              activityCircle = presence2.getCircleDrawable();
            }
            
            activityCallState = R.drawable.dial_button_yellow;
          }
        }
      }
      else
      {
        // No stored presence for this user hides the whole panel, even if the settings check above
        // enabled it.
        showPresencePanel = false;
      }
    }
    
    if (activityTextView != null)
    {
      activityTextView.setText(activityText);
    }
    if (activityImageView != null)
    {
      if (activityImage == null)
      {
        activityImageView.setVisibility(View.GONE);
      }
      else
      {
        activityImageView.setVisibility(View.VISIBLE);
        activityImageView.setImageDrawable(activityImage);
      }
    }
    if (activityColorView != null)
    {
      // INVISIBLE rather than GONE keeps the color view's space in the layout.
      if (activityColor == -1)
      {
        activityColorView.setVisibility(View.INVISIBLE);
      }
      else
      {
        activityColorView.setVisibility(View.VISIBLE);
        
        if(useCircle)
        {
          // In circle mode the drawable resource is used, and activityColor only decides
          // visibility.
          activityColorView.setBackgroundResource(activityCircle);
        }
        else
        {
          activityColorView.setBackgroundColor(activityColor);
        }
      }
    }
    if (callStateImageView != null)
    {
      if (activityCallState == -1)
      {
        callStateImageView.setVisibility(View.GONE);
      }
      else
      {
        callStateImageView.setVisibility(View.VISIBLE);
        callStateImageView.setImageResource(activityCallState);
      }
    }
    if (contactPresenceLayout != null)
    {
      contactPresenceLayout.setVisibility(showPresencePanel ? View.VISIBLE : View.GONE);
    }
  }
}
