package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Data;

/**
 * The codec settings of one connection type (argument "connectionType": "mobile", "wifi" or
 * "video"): the codecs in priority order, each with a check box; tapping a row enables or
 * disables the codec. Changes are stored at once, and audio changes are handed to the VoIP
 * engine.
 */
public class AudioCodecs extends ListFragment {
	public static final String LOG_TAG = "AUDIO_CODECS";

	private Codec.NetworkType mNetworkType = Codec.NetworkType.WIFI;
	private final List<Codec> mCodecList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView()");
		setHasOptionsMenu(!AppUtility.isTablet());
		Bundle args = getArguments();
		if (args != null && args.getString("connectionType") != null) {
			mNetworkType = Codec.NetworkType.getFromString(args.getString("connectionType"));
		}
		// A plain list with one row per codec, like the other settings lists.
		return inflater.inflate(R.layout.handoversettingslayout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!AppUtility.isTablet() && getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume");
		getActivity().setTitle(getTitleId());
		displayCodecs();
	}

	private int getTitleId() {
		switch (mNetworkType) {
			case MOBILE:
				return R.string.settings_mobile_audio_codecs;
			case VIDEO:
				return R.string.settings_video_codecs;
			default:
				return R.string.settings_wifi_audio_codecs;
		}
	}

	private void displayCodecs() {
		mCodecList.clear();
		if (Data.getCodecs() != null) {
			mCodecList.addAll(Data.getCodecs().getAsList(mNetworkType));
		}

		setListAdapter(new ArrayAdapter<Codec>(getActivity(), R.layout.handoversettingsrowlayout, mCodecList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					v = LayoutInflater.from(getContext()).inflate(R.layout.handoversettingsrowlayout, parent, false);
				}
				Codec codec = mCodecList.get(position);
				TextView name = (TextView) v.findViewById(R.id.settingsItem);
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.settingsStatusCheckbox);
				name.setText(codec.getDisplayName());
				checkBox.setChecked(codec.isEnabled());
				// the row takes the taps, not the check box
				checkBox.setClickable(false);
				checkBox.setFocusable(false);
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Codec codec = mCodecList.get(position);
		if (codec.isEnabled()) {
			codec.disable();
		} else {
			codec.enable();
		}
		ClientLog.i(LOG_TAG, "codec " + codec.getName() + " (" + mNetworkType + ") enabled=" + codec.isEnabled());
		Data.writeCodecs();

		// audio codecs go to the engine now; video codecs are sent with the next video set-up
		VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
		if (mNetworkType != Codec.NetworkType.VIDEO && voip != null) {
			voip.setAudioCodec();
		}
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up pops this fragment off the back stack instead of finishing the activity.
			getFragmentManager().popBackStack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
