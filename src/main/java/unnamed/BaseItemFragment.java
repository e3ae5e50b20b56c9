/*
 * Provides the shared behavior of fragments that show a cursor of media items in a RecyclerView,
 * as either a vertical list or a grid. A subclass supplies the content URI, adapter, loader id and
 * title resource. onViewCreated picks the layout manager and builds the adapter, and onResume
 * starts the loader. handleCursor then pushes each cursor into the adapter and keeps the item
 * count, empty text, play-all button and optional title count in step. A long press starts a
 * contextual action mode whose callback drives the adapter's selection mode and forwards media
 * commands to the player activity. A local broadcast receiver for artwork status adds, updates and
 * removes a status bar above the list, and scroll callbacks slide the play-all button in and out
 * with two animators that cancel each other.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.App;
import com.doubleTwist.cloudPlayer.MediaLibraryService;
import com.doubleTwist.cloudPlayer.MetadataService;
import com.doubleTwist.providers.NGMediaStore;
import com.doubleTwist.widget.FastScroller;

/**
 * Implements both the loader callbacks for its own cursor and the adapter's item listener, so the
 * adapter reports clicks, long clicks and selection changes back here.
 */
public abstract class BaseItemFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, BaseItemAdapter.ItemListener
{
  /**
   * Non-null only between onCreateActionMode and onDestroyActionMode. onItemLongClick refuses to
   * start a second mode while it is set, and onSelectionChanged ignores changes without it.
   */
  private ActionMode actionMode = null;

  protected RecyclerView recyclerView = null;
  protected BaseItemAdapter adapter = null;

  protected TextView emptyView = null;
  protected View playAllButton;

  /**
   * Set when the artwork status receiver is registered, so onDestroyView unregisters only what was
   * registered and the receiver ignores broadcasts after teardown.
   */
  private boolean receiverRegistered = false;
  /**
   * Records that the status bar was last filled from an artwork status, so a later null status
   * removes the bar only in that case.
   */
  private String lastStatusAction = null;
  private TextView statusView = null;

  /**
   * showButton cancels the hide animator and hideButton cancels the show animator. Each animator
   * clears its own field when it ends or is cancelled, so a non-null field also means that
   * animation is in progress.
   */
  private ObjectAnimator hideAnimator;
  private ObjectAnimator showAnimator;

  /**
   * Saved to and restored from the instance state under ShowCountInTitle, so the count suffix in
   * the title survives recreation.
   */
  private boolean showCountInTitle;

  /**
   * Row count of the last non-null cursor. It starts at 0, and a change from non-zero to zero is
   * what triggers onEmptyList.
   */
  protected int itemCount;
  private int layoutType;

  /**
   * layoutType starts at -1, meaning unset, and setLayoutType may set it once. onViewCreated
   * picks a linear layout for ListItemFragment or type 0, a grid for BaseListFragment or type 1,
   * and throws otherwise.
   */
  public BaseItemFragment()
  {
    super();
    this.playAllButton = null;
    this.hideAnimator = null;
    this.showAnimator = null;
    this.showCountInTitle = false;
    this.itemCount = 0;
    this.layoutType = -1;

    setHasOptionsMenu(true);
  }

  /**
   * Copies the arguments bundle and the filter from another fragment and returns this, so a new
   * instance can be configured in one expression.
   */
  public BaseItemFragment copyFrom(BaseItemFragment other)
  {
    setArguments(other.getArguments());
    this.filter = other.filter;
    return this;
  }

  /**
   * Finishes any running action mode first, so the selection UI closes before openItem handles the
   * item under this fragment's content URI.
   */
  public void onItemMenuClick(long itemId, String title, View anchor, int flags)
  {
    if (actionMode != null)
    {
      actionMode.finish();
    }
    openItem(getContentUri(), itemId, title, anchor, flags);
  }

  protected abstract Uri getContentUri();
  protected abstract BaseItemAdapter createAdapter(Context context);
  protected abstract int getTitleResource();

  protected void onPreferenceChanged()
  {
  }

  /**
   * A subclass returning false skips receiver registration and the status bar in onViewCreated.
   */
  protected boolean listensForArtworkStatus()
  {
    return true;
  }

  /**
   * savePreference and getSavedPreference both build their key here from the ListView suffix, so
   * the show-counts checkbox and its stored value always share one key.
   */
  private String getPrefName()
  {
    String prefName = resolvePrefName("ListView");
    if (prefName != null)
    {
      return prefName;
    }
    throw new UnsupportedOperationException("subclass must provide prefName");
  }

  protected int getLayoutResource(Context context)
  {
    return R.layout.list_base_fragment;
  }

  private void savePreference(Context context, boolean value)
  {
    Prefs.putBoolean(context, getPrefName(), value);
  }

  public boolean getSavedPreference(Context context)
  {
    // Falls back to AllPlayAvailability.getDefaultValue when nothing has been saved under the key.
    return Prefs.getBoolean(context, getPrefName(), AllPlayAvailability.getDefaultValue(context));
  }

  /**
   * Example: going from 5 rows to 0 calls onEmptyList and hides the play-all button; going from 0
   * to 3 hides the empty text and shows the button; going from 5 to 7 changes no visibility. A
   * null cursor leaves itemCount and the views as they were.
   */
  public void handleCursor(Loader<Cursor> loader, Cursor data)
  {
    // The cast requires every loader registered with this fragment to be a CursorLoader, whose
    // sort order the adapter receives along with the cursor.
    this.adapter.swapCursorWithSort(data, ((CursorLoader) loader).getSortOrder());
    if (data != null)
    {
      int newItemCount = data.getCount();
      // This comparison runs before itemCount is overwritten below, so only a drop from a
      // non-empty list reaches onEmptyList, not a list that was empty from the start.
      if (this.itemCount != 0 && newItemCount == 0)
      {
        this.onEmptyList();
      }
      if (newItemCount == 0)
      {
        if (this.playAllButton != null)
        {
          this.playAllButton.setVisibility(View.GONE);
        }
      }
      else if (this.itemCount == 0)
      {
        if (this.emptyView != null)
        {
          this.emptyView.setVisibility(View.GONE);
        }
        if (this.playAllButton != null)
        {
          this.playAllButton.setVisibility(View.VISIBLE);
        }
      }
      this.itemCount = newItemCount;

      // Runs after itemCount is updated, because shouldShowEmptyText tests that field for zero.
      if (this.shouldShowEmptyText())
      {
        updateEmptyText();
      }
    }

    // Rebuilds the title from the activity's base title resource on every load, so the suffix
    // replaces the old one instead of stacking. With 12 rows the title reads as the base title
    // followed by (12); with a null cursor the bare title is set.
    if (this.showCountInTitle)
    {
      BaseActivity activity = (BaseActivity) getActivity();
      if (activity != null)
      {
        String title = activity.getString(activity.getTitleResId());
        if (data != null)
        {
          title += String.format(" (%d)", this.itemCount);
        }
        activity.setTitle(title);
      }
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    handleCursor(loader, data);
  }

  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Clears the adapter's cursor so it no longer reads from data the loader is releasing.
    adapter.swapCursorWithSort(null, null);
  }

  /**
   * Picks a plural string by selection size and formats the same size into it; for example, 3
   * selected ids use the form for 3 with 3 substituted. It then invalidates the mode so
   * onPrepareActionMode re-checks which items are enabled.
   */
  public void onSelectionChanged(Long[] selectedIds)
  {
    if (actionMode == null)
    {
      return;
    }

    int titleRes = getTitleResource();
    String format = getResources().getQuantityString(titleRes, selectedIds.length);

    actionMode.setTitle(String.format(format, selectedIds.length));
    actionMode.invalidate();
  }

  /**
   * Returns true to consume the long press once a mode has been requested. It returns false when a
   * mode is already active or the fragment has no activity.
   */
  public boolean onItemLongClick(int position, long itemId, String title)
  {
    if (actionMode != null)
    {
      return false;
    }

    final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
    if (activity == null)
    {
      return false;
    }

    // The callback assigns actionMode in onCreateActionMode, so the field is set only once the
    // mode is actually created.
    activity.startSupportActionMode(new ActionMode.Callback()
    {
      @Override
      public void onDestroyActionMode(ActionMode mode)
      {
        Log.d("BaseItemFragment", "onDestroyActionMode");
        // Leaving selection mode and clearing the field lets the next long press start a new mode.
        BaseItemFragment.this.adapter.setSelectionMode(false);
        actionMode = null;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu)
      {
        Log.d("BaseItemFragment", "onCreateActionMode");
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.selection, menu);

        adapter.setSelectionMode(true);
        // An empty array sets the title to the zero-selection form before any item is picked.
        BaseItemFragment.this.onSelectionChanged(new Long[]{});
        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item)
      {
        Log.d("BaseItemFragment", "onActionItemClicked: " + item.getTitle());

        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null)
        {
          return false;
        }
        // The media commands and delete receive these ids, while select all acts on the adapter
        // directly.
        Long[] selected = adapter.getSelectedIds();

        switch (item.getItemId())
        {
          // These five commands share one path, and the activity tells them apart by the menu item
          // id.
          case R.id.replace:
          case R.id.play_next:
          case R.id.append:
          case R.id.queue:
          case R.id.addToPlaylist:
            activity.onMediaCommand(getContentUri(), selected, item.getItemId());
            break;
          case R.id.droidnotify_delete:
            Uri contentUri = getContentUri();
            // The third argument tells the activity whether items under this URI can be deleted,
            // as NGMediaStore.Items.Utils.canDelete decides.
            activity.onDeleteSelection(contentUri, selected, NGMediaStore.Items.Utils.canDelete(contentUri));
            break;
          case R.id.select_all:
            adapter.toggleSelectAll();
            break;
          default:
            Log.d("BaseItemFragment", "onActionItemClicked unhandled: " + item.getTitle());
            return false;
        }
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu)
      {
        Log.d("BaseItemFragment", "onPrepareActionMode");
        // Returns true only when an item's enabled state actually flipped, which tells the
        // framework the menu must be redrawn.
        boolean changed = false;

        Long[] selected = adapter.getSelectedIds();
        // Delete and add-to-playlist are enabled only when at least one id is selected; a null
        // array counts as none.
        boolean isActive = selected != null && selected.length > 0;
        for (int id : new int[]{R.id.droidnotify_delete, R.id.addToPlaylist})
        {
          MenuItem item = menu.findItem(id);
          if (item == null)
          {
            Log.e("BaseItemFragment", "unable to find menuItem");
          }
          else if (item.isEnabled() != isActive)
          {
            item.setEnabled(isActive);
            changed = true;
          }
        }

        return changed;
      }
    });

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Restored only from saved state, so a fresh fragment keeps the value given by
    // setShowCountInTitle before onCreate.
    if (savedInstanceState != null)
    {
      showCountInTitle = savedInstanceState.getBoolean("ShowCountInTitle");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // A subclass may replace the layout, but it must still contain a RecyclerView with id
    // list_base_view, which later steps dereference without a null check.
    int resourceId = this.getLayoutResource(inflater.getContext());
    View view = inflater.inflate(resourceId, container, false);

    this.recyclerView = (RecyclerView) view.findViewById(R.id.list_base_view);

    emptyView = (TextView) view.findViewById(R.id.empty);
    int extraLayoutResourceId = this.getExtraLayoutResource();
    // An id of 0 means no extra layout. Otherwise the extra layout, by default the play-all
    // button, is added to the root, which must be a ViewGroup, unless the activity is picking
    // items.
    if (extraLayoutResourceId != 0)
    {
      BaseActivity activity = (BaseActivity) getActivity();
      if (activity == null || !activity.isPickAction())
      {
        inflater.inflate(extraLayoutResourceId, (ViewGroup) view, true);
      }
    }

    return view;
  }

  protected RecyclerView.ItemDecoration createItemDecoration(Context context)
  {
    return null;
  }

  @Override
  public void onDestroyView()
  {
    if (this.receiverRegistered)
    {
      this.receiverRegistered = false;
      // Unregisters through the application context, the same kind of context used for
      // registration in onViewCreated.
      LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(recyclerView.getContext().getApplicationContext());
      localBroadcaster.unregisterReceiver(iconStatusReceiver);
    }
    this.statusView = null;
    // Detaches the scroll listeners and the adapter from the view before the reference is dropped;
    // the adapter field itself is kept.
    this.recyclerView.clearOnScrollListeners();
    this.recyclerView.setAdapter(null);
    this.recyclerView = null;
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean state;
    Activity activity = getActivity();
    if (activity == null)
    {
      return super.onOptionsItemSelected(item);
    }
    Context context = activity.getApplicationContext();
    switch (item.getItemId())
    {
      case R.id.show_counts:
        // Toggles the check mark, stores the new value under the list preference key and lets
        // subclasses react through onPreferenceChanged.
        state = !item.isChecked();
        item.setChecked(state);
        this.savePreference(context, state);
        this.onPreferenceChanged();
        return true;
      case R.id.play_all:
        // The play-all menu item starts selection mode the same way a long press does, passing -1
        // for position and id and a null title.
        onItemLongClick(-1, -1, null);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    BaseActivity activity = (BaseActivity)getActivity();
    if (activity != null)
    {
      Context context = activity.getApplicationContext();

      MenuItem playAll = menu.findItem(R.id.play_all);
      if (playAll != null)
      {
        // Play all is hidden while the activity is picking items.
        boolean playAllVisible = ! activity.isPickAction();
        playAll.setVisible(playAllVisible);
      }

      MenuItem showCountsAll = menu.findItem(R.id.show_counts);
      if (showCountsAll != null)
      {
        // Syncs the checkbox with the stored preference every time the menu is prepared.
        showCountsAll.setChecked(getSavedPreference(context));
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Re-reads the grid span count on every resume so an existing grid follows
    // AllPlayAvailability.getGridSpanCount. Decorations are invalidated only when the count
    // differs, but updateItemDecoration runs each time.
    if ((this instanceof BaseListFragment) || layoutType == 1)
    {
      if (recyclerView != null)
      {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager)
        {
          Context context = recyclerView.getContext();
          GridLayoutManager gm = (GridLayoutManager)manager;
          int spanCount = AllPlayAvailability.getGridSpanCount(context);
          if (gm.getSpanCount() != spanCount)
          {
            gm.setSpanCount(spanCount);
            recyclerView.invalidateItemDecorations();
          }
          updateItemDecoration(context);
        }
      }
    }

    // Prepare the loader.  Either re-connect with an existing one, or start a new one.
    getLoaderManager().initLoader(getLoaderId(), null, this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("ShowCountInTitle", showCountInTitle);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The fast scroller is optional in the layout and is bound to the recycler view found in
    // onCreateView.
    FastScroller fastScroller = (FastScroller)view.findViewById(R.id.fast_scroller);
    if (fastScroller != null)
    {
      fastScroller.attachRecyclerView(recyclerView);
    }

    // The button exists only when the extra layout was inflated, so a picking activity gets no
    // button and none of the scroll handling below.
    this.playAllButton = view.findViewById(R.id.play_all_button);
    if (this.playAllButton != null)
    {
      this.playAllButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          playAll();
        }
      });

      int extraLayoutResourceId = this.getExtraLayoutResource();
      if (extraLayoutResourceId != 0)
      {
        // Hides the button while the list moves and brings it back at the top, through
        // scrollListener.
        this.recyclerView.addOnScrollListener(scrollListener);

        // this layout's button gets a drawn plus sign as its image
        if (extraLayoutResourceId == R.layout.playlists_list_static_item)
        {
          // The listener removes itself after its first call, so the cross drawable is built once,
          // after the button has been laid out.
          this.playAllButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
          {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
              ShapeDrawable shape = new ShapeDrawable(new CrossShape(v.getContext()));
              // MATCH_PARENT is -1, which a drawable reports as having no intrinsic size, so the
              // drawable takes whatever bounds the ImageView gives it.
              shape.setIntrinsicWidth(ViewGroup.LayoutParams.MATCH_PARENT);
              shape.setIntrinsicHeight(ViewGroup.LayoutParams.MATCH_PARENT);
              Paint paint = shape.getPaint();
              paint.setColor(Color.WHITE);
              paint.setStyle(Paint.Style.FILL);
              paint.setAntiAlias(true);
              if (BaseItemFragment.this.playAllButton instanceof ImageView)
              {
                ((ImageView) BaseItemFragment.this.playAllButton).setImageDrawable(shape);
              }
              BaseItemFragment.this.playAllButton.removeOnLayoutChangeListener(this);
            }
          });
        }
      }
    }

    // Needs recyclerView from onCreateView. The layout managers get the application context, and
    // the linear branch's item decoration gets the view's context.
    Context context = this.recyclerView.getContext();
    Context applicationContext = context.getApplicationContext();
    // The checks run in this order, so type 0 makes even a BaseListFragment linear, and a
    // ListItemFragment stays linear with type 1. A subclass of neither must call setLayoutType
    // before its view is created, or this throws.
    if (this instanceof ListItemFragment || layoutType == 0)
    {
      RecyclerView.ItemDecoration itemDecoration = this.createItemDecoration(context);
      if (itemDecoration != null)
      {
        this.recyclerView.addItemDecoration(itemDecoration);
      }

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(new LinearLayoutManager(applicationContext));
    }
    else if (this instanceof BaseListFragment || layoutType == 1)
    {
      // Runs before setupAdapter, so updateItemDecoration finds no adapter yet and skips its
      // adapter reset.
      updateItemDecoration(applicationContext);

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(new GridLayoutManager(applicationContext, AllPlayAvailability.getGridSpanCount(applicationContext)));
    }
    else
    {
      throw new IllegalStateException("list or grid not specified");
    }

    // The adapter is created after the layout manager is set; a picking activity gets one with
    // long click disabled.
    this.setupAdapter(applicationContext);

    // Only fragments that listen for artwork status register for it. The flag is read by
    // onDestroyView and by the receiver itself.
    if (this.listensForArtworkStatus())
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.doubleTwist.albumArtwork.status");
      LocalBroadcastManager.getInstance(applicationContext).registerReceiver(this.iconStatusReceiver, filter);
      this.receiverRegistered = true;
      // Shows the current artwork status at once instead of waiting for the next broadcast.
      this.updateStatus();
    }
  }

  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
  {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
      // While the list is empty, scroll-state changes neither show nor hide the button.
      if (itemCount != 0)
      {
        // The button returns only when scrolling has stopped at the very top; starting a drag
        // hides it with animation.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.computeVerticalScrollOffset() == 0)
        {
          showButton();
        }
        else if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
        {
          hideButton(true);
        }
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
      // Unlike the state callback, this is not gated on itemCount; any offset from the top hides
      // the button at once.
      if (recyclerView.computeVerticalScrollOffset() > 0)
      {
        hideButton(false);
      }
    }
  };

  private BroadcastReceiver iconStatusReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The flag check keeps a broadcast delivered after onDestroyView cleared it from touching
      // released views.
      if (!receiverRegistered || !"com.doubleTwist.albumArtwork.status".equals(intent.getAction()))
      {
        return;
      }
      updateStatus();
    }
  };

  protected boolean shouldShowEmptyText()
  {
    BaseActivity activity = (BaseActivity)getActivity();
    if (activity == null || this.emptyView == null)
    {
      return false;
    }
    Context context = activity.getApplicationContext();
    // Empty text is shown only when the list has no items, the fragment is resumed, the empty view
    // is not already visible and no network is available.
    return itemCount == 0 && isResumed() && this.emptyView.getVisibility() != View.VISIBLE && !NetworkUtils.isNetworkAvailable(context);
  }

  protected void setupAdapter(Context context)
  {
    BaseActivity activity = (BaseActivity)getActivity();
    // Each call creates a new adapter, which replaces the field and the recycler view's adapter.
    this.adapter = this.createAdapter(context);
    if (activity != null && activity.isPickAction())
    {
      this.adapter.disableLongClick();
    }
    this.recyclerView.setAdapter(this.adapter);
  }

  public BaseItemAdapter getAdapter()
  {
    return this.adapter;
  }

  protected void onEmptyList()
  {
    // Pops the back stack only with no filter and popsBackStackWhenEmpty true. The default is false, so
    // base behavior never pops.
    if (this.filter == null && popsBackStackWhenEmpty())
    {
      BaseActivity activity = (BaseActivity)getActivity();
      if (activity != null)
      {
        activity.popBackStackDeferred();
      }
    }
  }

  protected void playAll()
  {
    // Returns without playing when the adapter gives no ids or the fragment has no activity.
    long[] playAllArgs = adapter.getAllIds();
    BasePlayerActivity activity = (BasePlayerActivity)getActivity();
    if (activity == null || playAllArgs == null)
    {
      return;
    }

    activity.playItemsFrom(playAllArgs, this.getContentUri());
  }

  protected int getEmptyTitleResource()
  {
    // App.isLite selects a different no-media message.
    if (App.isLite)
    {
      return R.string.no_media_lite;
    }
    else
    {
      return R.string.no_media;
    }
  }

  protected boolean popsBackStackWhenEmpty()
  {
    return false;
  }

  /**
   * Returns the y at which the shown button sits, with its bottom margin above the recycler's
   * bottom edge. Example: recycler at y 100 with height 800, button height 56 and margin 16 gives
   * 900 - 72 = 828. A button not yet laid out reports height 0, so it is measured instead.
   */
  private float getButtonHiddenY()
  {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.playAllButton.getLayoutParams();
    int buttonHeight = this.playAllButton.getHeight();
    if (buttonHeight == 0)
    {
      buttonHeight = ViewUtils.measureHeight(playAllButton);
    }
    return this.getRecyclerBottom() - (buttonHeight + layoutParams.bottomMargin);
  }

  /**
   * The recycler view's bottom edge in its parent's coordinates, which is where the button slides
   * to when hidden.
   */
  private float getRecyclerBottom()
  {
    return this.recyclerView.getY() + this.recyclerView.getHeight();
  }

  private void showButton()
  {
    if (this.hideAnimator != null)
    {
      // Cancelling also runs the hide animator's end callback, which sets the button GONE, so the
      // visibility check below lets the show proceed.
      this.hideAnimator.cancel();
    }
    if (this.showAnimator != null || this.playAllButton.getVisibility() == View.VISIBLE)
    {
      return;
    }
    float start = this.playAllButton.getY();
    float end = this.getButtonHiddenY();
    // A y of 0 is treated as a button never positioned, so the slide starts from the recycler
    // bottom instead.
    if (start == 0.0f)
    {
      start = this.getRecyclerBottom();
    }
    this.showAnimator = ObjectAnimator.ofFloat(this.playAllButton, "y", start, end).setDuration(250);
    this.showAnimator.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationCancel(Animator animation)
      {
        BaseItemFragment.this.showAnimator = null;
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        BaseItemFragment.this.showAnimator = null;
      }

      @Override
      public void onAnimationStart(Animator animation)
      {
        // The button becomes visible only when the slide actually starts.
        BaseItemFragment.this.playAllButton.setVisibility(View.VISIBLE);
      }
    });
    this.showAnimator.start();
  }

  private void hideButton(boolean animated)
  {
    if (this.showAnimator != null)
    {
      this.showAnimator.cancel();
    }
    if (this.hideAnimator != null || this.playAllButton.getVisibility() == View.GONE)
    {
      return;
    }
    // Without animation the button is simply set GONE in place; its y is left as it was.
    if (!animated)
    {
      this.playAllButton.setVisibility(View.GONE);
      return;
    }
    float start = this.playAllButton.getY();
    float end = this.getRecyclerBottom();
    this.hideAnimator = ObjectAnimator.ofFloat(this.playAllButton, "y", start, end).setDuration(250);
    this.hideAnimator.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationCancel(Animator animation)
      {
        BaseItemFragment.this.hideAnimator = null;
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        // GONE is set at the end of the slide, so the button stays visible while it moves down.
        BaseItemFragment.this.playAllButton.setVisibility(View.GONE);
        BaseItemFragment.this.hideAnimator = null;
      }

      @Override
      public void onAnimationStart(Animator animation)
      {
      }
    });
    this.hideAnimator.start();
  }

  /**
   * On narrow screens a grid gets one spacing decoration, and on wide screens none. The decoration
   * count shows which state applies, so repeated calls add at most one. After adding or removing a
   * decoration, the adapter is set again so the items are laid out anew with the new spacing.
   */
  private void updateItemDecoration(Context context)
  {
    boolean isWideScreen = AllPlayAvailability.isWideScreen(context);
    int count = recyclerView.getItemDecorationCount();
    if (!isWideScreen && count == 0)
    {
      Resources resources = context.getResources();
      recyclerView.addItemDecoration(new SpacingItemDecoration(context, resources.getDimensionPixelSize(R.dimen.mediaPadding)));
    }
    else if (isWideScreen && count != 0)
    {
      recyclerView.removeItemDecorationAt(0);
    }
    else
    {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
      recyclerView.setAdapter(adapter);
    }
  }

  protected abstract int getLoaderId();

  @Override
  protected void onFilterOrSortChanged()
  {
    // Restarts the loader only while resumed, discarding the old query so the new filter or sort
    // takes effect.
    if (isResumed())
    {
      getLoaderManager().restartLoader(getLoaderId(), null, this);
    }
  }

  public void setLayoutType(int type)
  {
    // Must run before onViewCreated, which reads the type to choose the layout manager; a second
    // call throws even with the same value.
    if (this.layoutType != -1)
    {
      throw new IllegalStateException("type already set");
    }
    this.layoutType = type;
  }

  /**
   * Whether the list shows as a grid (layout type 1).
   */
  protected boolean isGridLayout(Context context)
  {
    return layoutType == 1;
  }

  public void setShowCountInTitle(boolean show)
  {
    this.showCountInTitle = show;
  }

  private void updateEmptyText()
  {
    this.emptyView.setVisibility(View.VISIBLE);
    // While the media library is scanning, shows the updating message in place of the no-media
    // text.
    emptyView.setText(MediaLibraryService.isScanning() ? R.string.media_update : this.getEmptyTitleResource());
  }

  /**
   * Undoes ensureStatusView: detaches the bar, resets the recycler's top margin to 0 and, when the
   * list is empty and offline, shows the empty text that ensureStatusView hid.
   */
  private void removeStatusView()
  {
    if (this.statusView != null)
    {
      ViewGroup parent = (ViewGroup) this.statusView.getParent();
      parent.removeView(this.statusView);
      this.statusView = null;

      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.recyclerView.getLayoutParams();
      layoutParams.topMargin = 0;
      this.recyclerView.setLayoutParams(layoutParams);
      if (this.shouldShowEmptyText())
      {
        this.updateEmptyText();
      }
    }
  }

  /**
   * Inflates the status bar into the recycler view's parent once and pushes the list down by the
   * bar's layout height. It returns false when the parent holds no view with id status, in which
   * case updateStatus does nothing.
   */
  private boolean ensureStatusView()
  {
    if (this.statusView == null)
    {
      ViewGroup parent = (ViewGroup) this.recyclerView.getParent();
      LayoutInflater.from(parent.getContext()).inflate(R.layout.status_view, parent, true);
      this.statusView = (TextView) parent.findViewById(R.id.status);
      if (this.statusView != null)
      {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.recyclerView.getLayoutParams();
        params.topMargin = this.statusView.getLayoutParams().height;
        this.recyclerView.setLayoutParams(params);
        if (this.emptyView != null)
        {
          this.emptyView.setVisibility(View.GONE);
        }
      }
    }
    return this.statusView != null;
  }

  /**
   * A null status removes the bar, but only if the bar was last filled from an artwork status.
   * Otherwise the bar is created if needed and filled from the finished or progress string; for
   * example, done 40 and total 120 are formatted in that order.
   */
  private void updateStatus()
  {
    MetadataService.Status status = MetadataService.getStatus();
    if (status == null)
    {
      if ("com.doubleTwist.albumArtwork.status".equals(this.lastStatusAction))
      {
        this.lastStatusAction = null;
        this.removeStatusView();
      }
      return;
    }
    if (!this.ensureStatusView())
    {
      return;
    }
    Context context = this.statusView.getContext();
    int stringId = status.isFinished ? R.string.artwork_download_finished : R.string.artwork_download_progress;
    String message = String.format(context.getString(stringId), status.done, status.total);
    this.lastStatusAction = "com.doubleTwist.albumArtwork.status";
    this.statusView.setText(message);
  }

  /**
   * Returning 0 turns off the play-all button and its scroll handling.
   */
  protected int getExtraLayoutResource()
  {
    return R.layout.play_all_button;
  }

  /**
   * Draws a plus sign centred in a square of the shape's width: two bars of length lineWidth, each
   * twice halfThickness thick.
   */
  static class CrossShape extends Shape
  {
    private float halfThickness = 0.0f;
    private float lineWidth = 0.0f;

    public CrossShape(Context context)
    {
      Resources resources = context.getResources();
      this.lineWidth = resources.getDimensionPixelSize(R.dimen.media_play_width);
      this.halfThickness = resources.getDimensionPixelSize(R.dimen.media_play_thickness) / 2.0f;
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
      float width = this.getWidth();
      float center = width / 2.0f;
      // Example: width 48 and lineWidth 24 give excWidth 12, so each bar spans 12 to 36. Only the
      // width is read, so the cross is centred vertically only in square bounds.
      float excWidth = (width - this.lineWidth) / 2.0F;
      canvas.drawRect(excWidth, center - this.halfThickness, width - excWidth, center + this.halfThickness, paint);
      canvas.drawRect(center - this.halfThickness, excWidth, center + this.halfThickness, width - excWidth, paint);
    }
  }
}
