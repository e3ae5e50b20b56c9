/*
 * Lets the user browse directories, create a subfolder and pick a folder, either as a dialog or
 * embedded, and reports the choice to the attached activity through DirectoryChooserCallback. It
 * must be created with newInstance, which stores the config in the arguments. onCreate reads that
 * config and any saved directory, and onCreateView wires the buttons and list, then opens the
 * starting directory. changeDirectory rebuilds the sorted subdirectory list, updates the path
 * text, moves the FileObserver to the new folder and refreshes the select button. Observer events
 * post refresh() to the UI thread, and onPause and onResume stop and restart watching.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A simple folder chooser/creator.
 */
public class DirectoryChooserFragment extends DialogFragment {
  private static final String TAG = DirectoryChooserFragment.class.getSimpleName();

  public interface DirectoryChooserCallback {
    void onSelectDirectory(String path);
    void onCancelChooser();
  }

  private ListView listView;
  private Button selectButton;
  private Button cancelButton;
  private ImageButton parentButton;
  private ImageButton newFolderButton;
  private TextView pathText;

  /**
   * Holds the same subdirectories as directoryNames, and with a common parent both sort into the
   * same order, so a list position picks the matching File.
   */
  private File[] directories;
  private List<String> directoryNames;
  private ArrayAdapter<String> adapter;

  private File currentDir;

  /**
   * Starting path from the config or saved state; currentDir is the folder actually shown.
   */
  private String currentDirectory;
  /**
   * Name offered in the create dialog, replaced by whatever the user confirms.
   */
  private String newDirectoryName;

  private FileObserver observer;

  private DirectoryChooserConfig config;

  /**
   * Stays empty unless the activity implements the callback; onAttach sets it.
   */
  private Maybe<DirectoryChooserCallback> callbacks = Maybe.empty();

  public static DirectoryChooserFragment newInstance(final DirectoryChooserConfig config) {
    final DirectoryChooserFragment fragment = new DirectoryChooserFragment();

    final Bundle args = new Bundle();
    // Read back under the same key in onCreate.
    args.putParcelable("CONFIG", config);
    fragment.setArguments(args);

    return fragment;
  }

  private FileObserver createFileObserver(String path) {
    // Fires when entries are created, deleted or moved in or out of the watched folder.
    return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE
        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO ) {
      @Override
      public void onEvent(int event, String path) {
        DirectoryChooserFragment.logDebug("FileObserver received event %d", event);
        // Events arrive off the UI thread; once detached, getActivity is null and the event is
        // dropped.
        final Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refresh();
            }
          });
        }
      }
    };
  }

  private void applyThemeTint() {
    // read the background color of the theme and pick matching button icons
    final Resources.Theme theme = getActivity().getTheme();
    final TypedArray a = theme != null ?
        theme.obtainStyledAttributes(new int[] { android.R.attr.colorBackground }) : null;

    // Fallback that also marks "attribute not found"; when the value stays this, the theme is
    // treated as light.
    int background = 0x00FFFFFF;
    if (a != null) {
      background = a.getColor(0, 0x00FFFFFF);
      a.recycle();
    }

    // determine brightness
    boolean dark = false;
    if (background != 0x00FFFFFF) {
      final int r = Color.red(background);
      final int g = Color.green(background);
      final int b = Color.blue(background);
      // The weights sum to 1, so a grey keeps its level: #303030 gives 48, below 128, which counts
      // as dark.
      double luminance = 0.21 * r + 0.72 * g + 0.07 * b;
      if (luminance < 128) {
        dark = true;
      }
    }

    // Only dark backgrounds swap icons; light ones keep the layout's defaults.
    if (dark) {
      parentButton.setImageResource(R.drawable.abc_ic_revert_material);
      newFolderButton.setImageResource(R.drawable.abc_ic_menu_add_dark);
    }
  }

  private void changeDirectory(File dir) {
    if (dir == null) {
      logDebug("Could not change folder: dir was null");
    } else if (!dir.isDirectory()) {
      logDebug("Could not change folder: dir is no directory");
    } else {
      // listFiles returns null on an I/O error or when the folder can't be listed; the shown state
      // then stays unchanged.
      final File[] contents = dir.listFiles();
      if (contents != null) {
        // A first pass counts the subdirectories so the array can be sized exactly before the
        // second pass fills it.
        int numDirectories = 0;
        for (final File f : contents) {
          if (f.isDirectory()) {
            ++numDirectories;
          }
        }

        directories = new File[numDirectories];
        directoryNames.clear();

        int i = 0;
        for (final File f : contents) {
          if (f.isDirectory()) {
            directories[i] = f;
            directoryNames.add(f.getName());
            ++i;
          }
        }

        Arrays.sort(directories);
        Collections.sort(directoryNames);

        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        adapter.notifyDataSetChanged();

        // watch new directory, after the old observer stops
        if (observer != null) {
          // The old observer stops before it is replaced, so only the current folder is watched.
          observer.stopWatching();
        }
        observer = createFileObserver(dir.getAbsolutePath());
        observer.startWatching();

        logDebug("Changed directory to %s", dir.getAbsolutePath());
      } else {
        logDebug("Could not change folder: contents of dir were null");
      }
    }

    // Runs even when the change failed, keeping the select button in step with currentDir.
    updateButtons();
  }

  private void showCreateFolderDialog() {
    final View v = getActivity().getLayoutInflater().inflate(R.layout.folder_name_entry, null);
    final TextView text = (TextView)v.findViewById(R.id.folder_name_text);
    final EditText input = (EditText)v.findViewById(R.id.folder_name_field);

    input.setText(newDirectoryName);
    text.setText(getString(R.string.create_folder_message, newDirectoryName));

    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.create_folder)
        .setView(v)
        .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        })
        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            newDirectoryName = input.getText().toString();
            int result = createNewFolder();
            // The result is a string resource id shown as the toast. A successful mkdir is also
            // caught by the observer's CREATE event, which refreshes the list.
            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
          }
        })
        .show();

    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // Starts disabled for an empty name; the watcher below keeps it in sync as the user types.
    okButton.setEnabled(input.getText().length() != 0);

    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        final boolean enable = charSequence.length() != 0;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
        text.setText(getString(R.string.create_folder_message, charSequence.toString()));
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    // When editing is not allowed, the field is hidden and the config's name is used; onCreate
    // rejects an empty name in that case.
    input.setVisibility(config.isNewDirectoryAllowed() ? View.VISIBLE : View.GONE);
  }

  private static void logDebug(final String message, final Object... args) {
    Log.d(TAG, String.format(message, args));
  }

  /**
   * The directory must be a readable directory. Write permission is required unless the config
   * allows read-only folders.
   */
  private boolean isWritableDirectory(File dir) {
    // A readable folder without write access passes only when the config allows read-only folders.
    return dir != null && dir.isDirectory() && dir.canRead() &&
        (config.allowReadOnly || dir.canWrite());
  }

  private void updateButtons() {
    // Skipped before the view exists or after detach.
    if (getActivity() != null && currentDir != null) {
      selectButton.setEnabled(isWritableDirectory(currentDir));
      getActivity().invalidateOptionsMenu();
    }
  }

  private void refresh() {
    if (currentDir != null) {
      changeDirectory(currentDir);
    }
  }

  /**
   * With no current folder, a cancel is reported instead of a path.
   */
  private void returnResult() {
    if (currentDir != null) {
      logDebug("Returning %s as result", currentDir.getAbsolutePath());
      callbacks.ifPresent(new MaybeAction<DirectoryChooserCallback>() {
        @Override
        public void apply(DirectoryChooserCallback callback) {
          callback.onSelectDirectory(currentDir.getAbsolutePath());
        }
      });
    } else {
      callbacks.ifPresent(new MaybeAction<DirectoryChooserCallback>() {
        @Override
        public void apply(DirectoryChooserCallback callback) {
          callback.onCancelChooser();
        }
      });
    }
  }

  private int createNewFolder() {
    int msg = R.string.create_folder_error;

    // A null name or folder gives the generic error, an unwritable folder gives the
    // no-write-access message, an existing name gives the exists message, and a failed mkdir keeps
    // the generic error.
    if (newDirectoryName != null && currentDir != null && currentDir.canWrite()) {
      File newDir = new File(currentDir, newDirectoryName);

      if (newDir.exists()) {
        msg = R.string.create_folder_error_exists;
      } else {
        if (newDir.mkdir()) {
          msg = R.string.create_folder_success;
        }
      }
    } else if (currentDir != null && !currentDir.canWrite()) {
      msg = R.string.create_folder_error_no_write_access;
    }

    return msg;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // A failed cast leaves callbacks empty, so results and cancels go nowhere.
      callbacks = Maybe.of((DirectoryChooserCallback)activity);
    } catch (ClassCastException e) {
      // no-op
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() == null) {
      throw new IllegalArgumentException("You must create DirectoryChooserFragment via newInstance().");
    }

    config = getArguments().getParcelable("CONFIG");

    if (config == null) {
      throw new NullPointerException("No ARG_CONFIG provided for DirectoryChooserFragment creation.");
    }

    newDirectoryName = config.getNewDirectoryName();
    currentDirectory = config.getInitialDirectory();

    if (savedInstanceState != null) {
      // A saved folder overrides the configured initial directory; when none was saved it is null,
      // and onCreateView falls back to external storage.
      currentDirectory = savedInstanceState.getString("CURRENT_DIRECTORY");
    }

    if (getShowsDialog()) {
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    if (!config.isNewDirectoryAllowed() && TextUtils.isEmpty(newDirectoryName)) {
      throw new IllegalArgumentException("New directory name must have a strictly positive length (not zero) when user is not allowed to modify it.");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    assert getActivity() != null;

    final View v = inflater.inflate(R.layout.directory_chooser, container, false);

    selectButton = (Button)v.findViewById(R.id.select_button);
    cancelButton = (Button)v.findViewById(R.id.cancel_button);
    parentButton = (ImageButton)v.findViewById(R.id.parent_directory);
    newFolderButton = (ImageButton)v.findViewById(R.id.new_folder);
    pathText = (TextView)v.findViewById(R.id.directory_name);
    listView = (ListView)v.findViewById(R.id.listView);

    selectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Checked again at click time because the folder's permissions may have changed since it
        // was shown.
        if (isWritableDirectory(currentDir)) {
          returnResult();
        }
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callbacks.ifPresent(new MaybeAction<DirectoryChooserCallback>() {
          @Override
          public void apply(DirectoryChooserCallback callback) {
            callback.onCancelChooser();
          }
        });
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        logDebug("Selected index: %d", i);
        // The bounds check guards against the list changing between a refresh and the click.
        if (directories != null && i >= 0 && i < directories.length) {
          changeDirectory(directories[i]);
        }
      }
    });

    parentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (currentDir != null) {
          final File parentDir = currentDir.getParentFile();
          // The filesystem root has no parent, so nothing happens there.
          if (parentDir != null) {
            changeDirectory(parentDir);
          }
        }
      }
    });

    newFolderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showCreateFolderDialog();
      }
    });

    // Outside dialog mode we hide the "NEW FOLDER" button
    if (!getShowsDialog()) {
      newFolderButton.setVisibility(View.GONE);
    }

    applyThemeTint();
    
    // Must exist before changeDirectory, which clears and refills it.
    directoryNames = new ArrayList<>();
    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, directoryNames);
    listView.setAdapter(adapter);

    File dir;
    // Falls back to the external storage root when the starting path is empty or fails
    // isWritableDirectory.
    if (!TextUtils.isEmpty(currentDirectory) && isWritableDirectory(new File(currentDirectory))) {
      dir = new File(currentDirectory);
    } else {
      dir = Environment.getExternalStorageDirectory();
    }

    changeDirectory(dir);

    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    // The observer object is kept so that onResume can restart it on the same folder.
    if (observer != null) {
      observer.stopWatching();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (observer != null) {
      observer.startWatching();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (currentDir != null) {
      // Restored in onCreate as the starting directory.
      outState.putString("CURRENT_DIRECTORY", currentDir.getAbsolutePath());
    }
  }
}
