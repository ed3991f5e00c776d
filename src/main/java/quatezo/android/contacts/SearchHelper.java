/*
 * Ties an action-bar SearchView to a "search results for" banner in the host view and reports each
 * text change to a listener. The constructor hides the banner; inflateMenu must run afterwards, on
 * each menu creation, to bind the SearchView, and until then setQueryHint does nothing. The
 * current text is kept in mSearchQuery, so a re-inflated menu restores it.
 */
package quatezo.android.contacts;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;
import quatezo.android.util.Utilities;

public class SearchHelper {
	private static final String LOG_TAG = SearchHelper.class.getSimpleName();

	public interface SearchHelperListener {
		void onQueryTextChanged(String query);
	}

	private Context mContext;
	private View mSearchLayout;
	private TextView mSearchTextView;
	private SearchView mSearchView;
	private SearchHelperListener mListener;
	private String mSearchQuery;

	public SearchHelper(Context context, View view, SearchHelperListener listener) {
		this.mContext = context;
		this.mListener = listener;
		this.mSearchLayout = view.findViewById(R.id.search_layout);
		this.mSearchTextView = (TextView) view.findViewById(R.id.search_text);
		if (mSearchLayout != null) {
			mSearchLayout.setVisibility(View.GONE);
		} else {
			ClientLog.e(LOG_TAG, "search_layout not found");
		}
		mSearchQuery = "";
	}

	public void inflateMenu(Menu menu, MenuInflater inflater) {
		ClientLog.d(LOG_TAG, "inflateMenu");
		inflater.inflate(R.menu.search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) searchItem.getActionView();

		// text color
		if (mSearchView != null) {
			TextView searchTextView;
			try {
				// Looks up the platform's internal text field by resource name to recolour it; if
				// the lookup or cast fails, the exception is only logged and the default colours
				// remain.
				int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
				searchTextView = (TextView) mSearchView.findViewById(id);
				searchTextView.setTextColor(Color.WHITE);
				searchTextView.setHintTextColor(mContext.getResources().getColor(R.color.grey));
			} catch (Exception e) {
				ClientLog.e(LOG_TAG, "exception while setting text of SearchView");
			}

			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit handling to the SearchView's default
					// behaviour.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// The banner is shown only while the query is non-empty, and its text is the
					// localised prefix followed by the query.
					mSearchQuery = query;
					Utilities.setVisibilityWithAnimation(mSearchLayout, mSearchQuery.length() > 0);
					mSearchTextView.setText(String.format("%s %s", mContext.getString(R.string.search_results_for), mSearchQuery));

					if (mListener != null) {
						mListener.onQueryTextChanged(mSearchQuery);
					}
					return false;
				}
			});

			// restore search
			if (mSearchQuery.length() > 0) {
				// Restores the kept query without submitting it, expands the view and then clears
				// focus from it.
				Utilities.setVisibilityWithAnimation(mSearchLayout, true);
				mSearchView.setQuery(mSearchQuery, false);
				mSearchView.setIconified(false);
				mSearchView.clearFocus();
			}
		}
	}

	public void setQueryHint(String query) {
		if (mSearchView != null) {
			mSearchView.setQueryHint(query);
		}
	}

	String getSearchQuery() {
		return mSearchQuery;
	}

}
