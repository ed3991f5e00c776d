/*
 * Builds the About screen as a fragment: it picks a tablet or phone layout, shows a title bar when
 * the caller's arguments ask for it, and once the activity exists fills in the app version and,
 * for one OEM build, a server version. For another OEM build it rewrites the link spans in the
 * company website text so they draw without underlines. On phones the Home action finishes the
 * hosting activity with a slide animation.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.commmuni5.R;

public class About extends Fragment
{
	private static final String LOG_TAG = About.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater p_Inflater, ViewGroup p_Container, Bundle p_SavedInstanceState)
	{
		ClientLog.v(LOG_TAG,"onCreateView() ");

		int resource;

		// Tablets get their own layout and no options menu; phones enable the menu so the Home
		// item reaches onOptionsItemSelected.
		if(AppUtility.isTablet())
		{
			resource =  R.layout.about_tablet;
			setHasOptionsMenu(false);
		}
		else
		{
			resource =  R.layout.about;
			setHasOptionsMenu(true);	
		}
		View v = p_Inflater.inflate(resource, p_Container, false);
		
		Bundle args = getArguments();
		if(args != null)
		{
			// The title bar is made visible only when the "hasTitleBar" argument is true; a
			// missing arguments bundle or a missing key counts as false.
			if(args.getBoolean("hasTitleBar", false))
			{
				v.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
			}
		}
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle p_SavedInstanceState)
	{
		super.onActivityCreated(p_SavedInstanceState);

		ClientLog.v(LOG_TAG,"onActivityCreated() ");
		
		// A failure while filling the version fields is logged and swallowed, so the underline
		// step below still runs.
		try
		{
			// version string
			String verString = getString(R.string.version) + " ";
			verString = verString + MobileClientApp.getMobileClientVersionName();

			TextView tVersionName = (TextView) getView().findViewById(R.id.versionName);
			if(tVersionName != null)
				tVersionName.setText(verString);

			if(getString(R.string.oem_name).equals("itctec") == true)
			{
				String aboutServerInfo = ServerInfo.getServerAboutVersion();
				// An empty server version string leaves the server field untouched.
				if(aboutServerInfo.length() > 0)
				{
					tVersionName = (TextView) getView().findViewById(R.id.versionNameServer);
					if(tVersionName != null)
					{
						verString = "Server Version " + aboutServerInfo;
						tVersionName.setText(verString);
					}
				}
			}
		}
		catch (Exception e)
		{
			if(e.getMessage() != null)
				ClientLog.e(LOG_TAG,"About oncreate :" + e.getMessage());
			else
				ClientLog.e(LOG_TAG,"About oncreate");	
		}
		
		if(getString(R.string.oem_name).equals("white_label") == true)
		{
			TextView text = (TextView) getView().findViewWithTag(getString(R.string.about_companywebsite));
			if(text != null)
				removeUnderlines((Spannable) text.getText());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.v(LOG_TAG,"onDestroy");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu p_Menu, MenuInflater p_MenuInflater)
	{

		super.onCreateOptionsMenu(p_Menu,p_MenuInflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu p_Menu) {
		super.onPrepareOptionsMenu(p_Menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();

		// Only Home acts; every item, Home or not, is reported as handled.
		if (itemId == android.R.id.home) 
		{
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}

		return true;
	}
	
	private void removeUnderlines(Spannable p_Text) 
	{
		// Each URLSpan is swapped for a URLSpanNoUnderline with the same URL over the same range;
		// start and end are read before removal because a removed span no longer has a position in
		// the text.
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);
		for (URLSpan span : spans) 
		{
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			p_Text.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			p_Text.setSpan(span, start, end, 0);
		}
	}
}
