/*
 * Shows radio browse or search results in a RecyclerView, loaded off the main thread by the nested
 * BrowseLoader. The browse URL and title are kept as string arguments. The URL's hash, or a fixed
 * id when there is no URL, serves as the loader id, so each page keeps its own loader. onResume
 * starts the loader and schedules a delayed progress message, which showResults cancels, so the
 * spinner appears only for slow loads. A local favorites-changed broadcast reloads the root or
 * favorites page, and onActivityCreated copies favorites between local storage and Firestore in
 * one direction.
 */
package unnamed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doubleTwist.helpers.RadioTimeHelper;
import com.doubleTwist.helpers.RadioTimeHelper.BrowseItem;
import com.doubleTwist.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RadioListFragment extends BaseFragment
				implements LoaderManager.LoaderCallbacks<List<BrowseItem>>, BrowseAdapter.BrowseItemListener  {

	/**
	 * Delay before the progress view appears; a load that finishes sooner removes the pending
	 * message, so no spinner flashes.
	 */
	private static final int LOAD_DELAY = 300;
	private static final int MSG_LOADING_PROGRESS = 91000;
	/**
	 * Created only for an offline subpage, where it wraps browseAdapter; otherwise it stays null.
	 */
	private PlaceholderAdapter loadingAdapter = null;
	
	
    /**
     * Activities that implement this receive item taps; under any other activity a tap is ignored.
     */
    public interface ItemSelectionHost {
    	void onItemSelected(BrowseItem item);
    }

    private RecyclerView recyclerView = null;
	private BrowseAdapter browseAdapter = null;	
	private TextView emptyView = null;
	private View progressView = null;
	
	private LocalBroadcastManager receiverManager = null;
	
	/**
	 * Acts only on the favorites-changed action, and only when this fragment shows the root list
	 * (no URL) or the "RadioFavorites" URL.
	 */
	private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String url = null;
			if("com.doubleTwist.action.RADIO_FAVORITES_CHANGED".equals(action) &&
				((url = getStringArgument("BrowseUrl")) == null || url.equals("RadioFavorites"))) {
				LoaderManager lm = getLoaderManager();
				// without a browse url a fixed loader id is used
				int loaderId = url == null ? 1217626676 : url.hashCode();
				// A resumed fragment reloads at once with progress shown, while a paused one
				// destroys the loader so that onResume's initLoader builds a fresh one instead of
				// returning stale results.
				if(isResumed()) {
					sendDelayedMessage(MSG_LOADING_PROGRESS, LOAD_DELAY);
					lm.restartLoader(loaderId, null, RadioListFragment.this);
				} else {
					lm.destroyLoader(loaderId);
				}
			}
		}
	};

    /**
     * A null list, which BrowseLoader returns when the fetch throws, shows the empty text; an
     * empty but non-null list hides it.
     */
    public void showResults(Loader<List<BrowseItem>> loader, List<BrowseItem> data) {
    	handler.removeMessages(MSG_LOADING_PROGRESS);
    	progressView.setVisibility(View.GONE);
        emptyView.setVisibility(data == null ? View.VISIBLE : View.GONE);
		browseAdapter.setItems(data);    	
    }

    @Override
    public void onBrowseItemSelected(BrowseItem item) {
    	Activity activity = getActivity();
    	if(!(activity instanceof ItemSelectionHost)) return;
    	((ItemSelectionHost)activity).onItemSelected(item);
    }

    @Override
    public boolean handleMessage(Message message) {
		switch(message.what) {
		case MSG_LOADING_PROGRESS:
			progressView.setVisibility(View.VISIBLE);			
			break;
		default:
			return false;
		}
		return true;
    }
    

	/**
	 * Stores the values that onResume, onCreateLoader, onActivityCreated and the favorites
	 * receiver read back later.
	 */
	public void setBrowse(String browseUrl, String browseTitle) {
		withStringArgument("BrowseUrl", browseUrl);
		withStringArgument("BrowseTitle", browseTitle);
	}
    
	@Override
	protected void onFilterOrSortChanged() {
		if(isResumed()) {
			LoaderManager lm = getLoaderManager();
			String url = getStringArgument("BrowseUrl");
			lm.restartLoader(url == null ? 1217626676 : url.hashCode(), null, this);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if(activity != null) {
			final Context context = activity.getApplicationContext();
			// Registers once per instance; onDestroy unregisters it and nulls the manager.
			if(receiverManager == null) {
				IntentFilter i = new IntentFilter();
				i.addAction("com.doubleTwist.action.RADIO_FAVORITES_CHANGED");
				receiverManager = LocalBroadcastManager.getInstance(context);
				receiverManager.registerReceiver(favoritesReceiver, i);
			}
			if(AppUtils.isLoggedIn(context)) {
				final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if(user != null) {
					// With no local favorites, the user's station document ids are downloaded into
					// local favorites. With local favorites not yet synced, they are uploaded
					// instead.
					if(!RadioTimeHelper.hasFavorites(context)) {
						FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("stations").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
							@Override
							public void onComplete(Task<QuerySnapshot> task) {
								if(task.isSuccessful()) {
									Set<String> favStations = new HashSet<String>();
									QuerySnapshot snap = task.getResult();
									if(snap != null) {
										List<DocumentSnapshot> docs = snap.getDocuments();
										if(docs != null) {
											for(DocumentSnapshot doc : docs) {
												favStations.add(doc.getId());
											}
										}
									}
									RadioTimeHelper.setFavorites(context, favStations);
									// The synced flag is set even for an empty download, so a
									// later run with local favorites skips the upload branch.
									Prefs.put(context, "RadioFavoritesSynced", true);
									// Only the root list reloads, and only when something was
									// downloaded, so the new favorites appear.
									if(favStations.size() > 0 && getStringArgument("BrowseUrl") == null) {
										onFilterOrSortChanged();
									}
								} else {
									Log.e("RadioListFragment", "error getting favorites", task.getException());
								}
							}
						});
					} else if(!Prefs.get(context, "RadioFavoritesSynced", false)) {
						// Each favorite becomes a document keyed by station id with favorite=true;
						// the flag is set once the writes are issued, not once they finish, so
						// failed writes are only logged.
						Set<String> favStations = RadioTimeHelper.getFavorites(context);
						if(favStations != null && favStations.size() > 0) {
							CollectionReference stationsRef = FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("stations");
							Map<String, Boolean> favMap = new HashMap<String, Boolean>();
							favMap.put("favorite", true);
							for(String station : favStations) {
								stationsRef.document(station).set(favMap).addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(Task<Void> task) {
										if(!task.isSuccessful()) {
											Log.e("RadioListFragment", "error pushing favorite", task.getException());
										}
									}
								});
							}
							Prefs.put(context, "RadioFavoritesSynced", true);
						}
					}
				}
			}
			String browseTitle = null;
			// The activity title changes only when a title argument exists.
			if((browseTitle = getStringArgument("BrowseTitle")) != null) activity.setTitle(browseTitle);
		}
	}
	
	@Override
	public Loader<List<BrowseItem>> onCreateLoader(int id, Bundle args) {
		Activity activity = getActivity();
		if(activity == null) return null;
		return new BrowseLoader(activity.getApplicationContext(), getStringArgument("BrowseUrl"), filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_browse;
		// Both layouts must supply the list, empty_text and progress views found below.
		if(shouldShowUpsell(inflater.getContext())) {
			layout = R.layout.fragment_browse_upsell;
		}
		View v = inflater.inflate(layout, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.list);
		emptyView = (TextView)v.findViewById(R.id.empty_text);
		progressView = v.findViewById(android.R.id.progress);
		emptyView.setText(R.string.radio_browse_empty);
    	return v;
	}
	
	@Override
	public void onDestroy() {
		if(receiverManager != null) {
			receiverManager.unregisterReceiver(favoritesReceiver);
			receiverManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Drops view references and unhooks the placeholder from browseAdapter, so neither keeps
		// the destroyed views alive.
		recyclerView.clearOnScrollListeners();
		recyclerView.setAdapter(null);
		if(loadingAdapter != null) loadingAdapter.setWrappedAdapter(null);
		recyclerView = null;
		progressView = null;
		emptyView = null;
		super.onDestroyView();
	}
	
	@Override
	public void onLoadFinished(Loader<List<BrowseItem>> loader, List<BrowseItem> data) {
		showResults(loader, data);
	}
	
	@Override
	public void onLoaderReset(Loader<List<BrowseItem>> loader) {
		// Clears the adapter when the loader's data is released.
		browseAdapter.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // initLoader reuses an existing loader with the same id, so a return to the page delivers
        // its cached items through onStartLoading instead of fetching again.
        sendDelayedMessage(MSG_LOADING_PROGRESS, LOAD_DELAY);
		String url = getStringArgument("BrowseUrl");
        getLoaderManager().initLoader(url == null ? 1217626676 : url.hashCode(), null, this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fastScroller);
        if(fastScroller != null) {
        	fastScroller.attachRecyclerView(recyclerView);        	
        }
		Context context = recyclerView.getContext().getApplicationContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        browseAdapter = new BrowseAdapter(this);

		boolean show = false;
		boolean isSubPage = getStringArgument("BrowseUrl") != null;
		// The placeholder appears only on a subpage with no network; the root list always uses
		// browseAdapter directly.
		if(isSubPage && !NetworkUtils.isNetworkAvailable(context)) show = true;
		if(show) {
			//noinspection ResourceType
			int layout = Math.max(R.layout.row_music_header, R.layout.row_music);
			loadingAdapter = new PlaceholderAdapter(context,
					context.getString(R.string.radio_loading)
			);
			loadingAdapter.setLayoutRes(layout);
			loadingAdapter.setTopPadding(15);
			loadingAdapter.setVerticalSpacing(5);
			loadingAdapter.setHorizontalSpacing(3);
			loadingAdapter.setWrappedAdapter(browseAdapter);
			recyclerView.setAdapter(loadingAdapter);
		} else {
			recyclerView.setAdapter(browseAdapter);
		}
	}
	
	/**
	 * Caches the last result in items so that a restarted loader redelivers it before deciding
	 * whether to fetch again.
	 */
	static class BrowseLoader extends AsyncTaskLoader<List<BrowseItem>> {
	    private List<BrowseItem> items = null;
	    private String browseUrl = null;
	    private String query = null;
	    
	    public BrowseLoader(Context context, String browseUrl, String query) {
	        super(context);
	        this.browseUrl = browseUrl;
	        this.query = query;
	    }
	
	    /**
	     * A non-null query searches and ignores the URL; any exception is logged and turned into
	     * null, which showResults treats as empty.
	     */
	    public List<BrowseItem> fetchItems() {
	    	try {
	    		return query != null ?
		    		RadioTimeHelper.search(getContext(), query) :
		    		RadioTimeHelper.browse(getContext(), browseUrl);
	    	} catch(Exception e) {
	    		Log.e("RadioListFragment", "browse error", e);
	    		return null;
	    	}
	    }
	    
	    public void deliverItems(List<BrowseItem> data) {
	        // A result that arrives after a reset is dropped; otherwise it is cached even while
	        // stopped and delivered only while started.
	        if(isReset()) return;
	        items = data;
	        if(isStarted()) super.deliverResult(data);
	    }
	
	    /**
	     * Routes every delivery, including the background result, through deliverItems so the
	     * cache stays current.
	     */
	    @Override
	    public void deliverResult(List<BrowseItem> data) {
	    	deliverItems(data);
	    }
	
	    @Override
	    public List<BrowseItem> loadInBackground() { return fetchItems(); }
	
	    @Override
	    protected void onReset() {
	        super.onReset();
	        onStopLoading();
	        items = null;
	    }
	
	    @Override
	    protected void onStartLoading() {
	        // Cached items go out at once; a fetch follows only when the content changed or
	        // nothing is cached yet.
	        if(items != null) {
	        	deliverItems(items);
	        }
	        if(takeContentChanged() || items == null) forceLoad();
	    }
	
	    @Override
	    protected void onStopLoading() {
	    	cancelLoad();
	    }
	}
}
