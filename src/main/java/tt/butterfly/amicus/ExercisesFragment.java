package tt.butterfly.amicus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.ItemFilterListener;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.mikepenz.fastadapter.listeners.OnLongClickListener;
import com.mikepenz.fastadapter.listeners.OnTouchListener;
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeCallback;
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of all games with tap to open, edit mode for selecting, reordering, sharing and property
 * edits, swipe-left to delete, and name search.
 */
public class ExercisesFragment extends Fragment implements ItemTouchCallback, SearchView.OnQueryTextListener, SimpleSwipeCallback.ItemSwipeCallback, ItemFilterListener<ExerciseItem> {

    public enum ListChanges {added, deleted, changed}
    private OnListFragmentInteractionListener mListener;
    public FastAdapter<ExerciseItem> fastAdapter;
    private SimpleDragCallback touchCallback;
    private ItemTouchHelper touchHelper;
    private ItemAdapter<ExerciseItem> itemAdapter;
	private Toolbar toolbar;
	private Boolean editMode=false;

	private GamesList getGames() {
		return ((MainActivity)getActivity()).getGames();
	}

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExercisesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Called by hand so editMode is restored from the bundle before onCreateView uses it.
	    onActivityCreated(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// add the values which need to be saved from the fragment to the bundle
		outState = fastAdapter.saveInstanceState(outState);
		// for selection mode
		outState.putBoolean("editMode", editMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(savedInstanceState != null) {
			// for selection mode; read only on the call from onCreate, because onCreateView may leave
			// edit mode after it
			if(fastAdapter == null) {
				editMode  = savedInstanceState.getBoolean("editMode");
			}
			// fastAdapter is still null during onCreate, so selection state is restored later in
			// onCreateView.
			if(fastAdapter != null) {
				fastAdapter.withSavedInstanceState(savedInstanceState);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exercises, container, false);

	    itemAdapter = new ItemAdapter<>();
	    fastAdapter = FastAdapter.with(itemAdapter);

	    fastAdapter.withSelectable(true);

	    fastAdapter.withOnClickListener(new OnClickListener<ExerciseItem>() {
		    @Override
		    public boolean onClick(View v, IAdapter<ExerciseItem> adapter, ExerciseItem item, final int position) {
			    // Outside edit mode a filter may be active, so the tapped row's game is looked up in
			    // the games list; entering edit mode clears the filter, so positions match there.
			    if(!editMode) {
				    mListener.onListFragmentInteraction(getGames().indexOf(item.game));
			    } else if (getActivity() != null){
				    Game game = getGames().items.get(position);

				    // edit the properties of the tapped game
				    AmicusDialogs.editGameProperties(getActivity(), game.name, game.description, game.isSequence() ? null : (game.video == null ? "" : game.video))
					    .done(new DoneCallback(){
						    @Override
						    public void onDone(Object result) {
							    GameProperties properties = (GameProperties)result;

							    // save new properties
							    fastAdapter.getItem(position).game.name = properties.title;
							    fastAdapter.getItem(position).game.description = properties.description;
							    // newExerciseVideo is set by onActivityResult; it is cleared after
							    // use so a later edit does not reuse it.
							    MainActivity main = (MainActivity)getActivity();
							    if (main.newExerciseVideo != null) {
								    fastAdapter.getItem(position).game.video = main.newExerciseVideo;
							    }
							    main.newExerciseVideo = null;

							    // move the changes to the list
							    fastAdapter.notifyAdapterDataSetChanged();
							    ((MainActivity)getActivity()).gamesChanged(position, ListChanges.changed);

							    fastAdapter.deselect(position);
						    }
				    });
			    }
			    return false;
		    }
	    });

	    fastAdapter.withEventHook(new ExerciseItem.CheckBoxClickEvent());
		// Selection is switched off at start; edit mode turns it on.
		fastAdapter.withSelectable(false);

	    itemAdapter.getItemFilter().withFilterPredicate(new IItemAdapter.Predicate<ExerciseItem>() {
		    @Override
		    public boolean filter(ExerciseItem item, CharSequence constraint) {
			    // Case-insensitive substring match on the game name.
			    return item.game.name.toLowerCase().contains(constraint.toString().toLowerCase());
		    }
	    });

        // Set the adapter
            RecyclerView recyclerView = view.findViewById(R.id.list);
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

	        recyclerView.setItemAnimator(new DefaultItemAnimator());
	        recyclerView.setAdapter(fastAdapter);

	        SimpleDragCallback dragCallback = new SimpleDragCallback(this);

	        ItemTouchHelper dragHelper = new ItemTouchHelper(dragCallback); // Create a Touch helper
	        dragHelper.attachToRecyclerView(recyclerView); // Attach it to the RecyclerView

	        fastAdapter.withOnLongClickListener(new OnLongClickListener<ExerciseItem>() {

		        @Override
		        public boolean onLongClick(View v, IAdapter<ExerciseItem> adapter, ExerciseItem item, int position) {
			        // Grey highlight while held; the touch listener resets it on release in edit
			        // mode.
			        v.setBackgroundColor(0xFFCCCCCC);
			        return false;
		        }
	        });

	        fastAdapter.withOnTouchListener(new OnTouchListener<ExerciseItem>() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event, IAdapter<ExerciseItem> adapter, ExerciseItem item, int position) {

			        if(editMode) {
				        switch (event.getActionMasked()) {
					        case MotionEvent.ACTION_UP:
					        case MotionEvent.ACTION_CANCEL:
						        v.setBackgroundColor(0x00000000);
						        break;
				        }
			        }
			        return false;
		        }
	        });

		    touchCallback =
				    new AmicusSwipeDragCallback(
						    this,
						    this,
						    getResources().getDrawable(R.drawable.ic_delete_forever_white_24dp),
						    ItemTouchHelper.LEFT,
						    ContextCompat.getColor(getContext(), R.color.md_red_500));

		    touchHelper = new ItemTouchHelper(touchCallback);
		    touchHelper.attachToRecyclerView(recyclerView);

		    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

		    fastAdapter.withSavedInstanceState(savedInstanceState);

		    toolbar = view.findViewById(R.id.exerciseToolbar);
		    changeOptionsMenu();
		    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			    @Override
			    public boolean onMenuItemClick(MenuItem item) {
				    // this returns if it was handled or not
				    return onOptionsItemSelected(item);
			    }
		    });

	        // leave edit mode when the view is recreated
		    if (ExerciseItem.isSelectable) {
			    fastAdapter.withSelectable(false);
			    ExerciseItem.isSelectable = false;  // don't show checkboxes
			    fastAdapter.notifyAdapterDataSetChanged();
			    editMode = false;
			    changeOptionsMenu();
		    }
        return view;
    }

	/**
	 * Rebuilds the toolbar for the current mode; the search box only exists outside edit mode.
	 */
	private void changeOptionsMenu() {
		toolbar.getMenu().clear();
		if(editMode) {
			toolbar.inflateMenu(R.menu.exercises_edit);
		} else {
			toolbar.inflateMenu(R.menu.exercises);

			SearchView searchView =
					(SearchView) toolbar.getMenu().findItem(R.id.toolbarSearch).getActionView();

			searchView.setOnQueryTextListener(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		reloadList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
			case R.id.toolbarAdd:
				// add action -> must be not in edit mode
				mListener.onListFragmentInteraction(-1);
				return true;
			case R.id.toolbarEdit:
				// edit action -> must be not in edit mode
				if (!fastAdapter.isSelectable()) {
					fastAdapter.withSelectable(true);
					ExerciseItem.isSelectable = true;  // do show checkboxes
					fastAdapter.notifyAdapterDataSetChanged();
					editMode = true;
                    // An empty filter shows all rows so adapter positions again match game
                    // indices.
                    onQueryTextSubmit("");  // removes the filter
					changeOptionsMenu();
				}
				return true;
			case R.id.toolbarDone:
				// done action -> must be in edit mode
				if (fastAdapter.isSelectable()) {
					fastAdapter.withSelectable(false);
					ExerciseItem.isSelectable = false;  // don't show checkboxes
					fastAdapter.notifyAdapterDataSetChanged();
					editMode = false;
					changeOptionsMenu();
				}
				return true;
			case R.id.toolbarShare:
				try {
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("application/vnd.butterfly.amicus.game.json");

					JSONObject jobj = new JSONObject();
					JSONArray jarr = new JSONArray();

					for (int i = 0; i < fastAdapter.getItemCount(); i++) {
						ExerciseItem exerciseItem = fastAdapter.getItem(i);

						if (exerciseItem.isSelected()) {
							// Index i is used in both the adapter and the games list, so they must
							// be in the same order and unfiltered.
							// drop the video path from a copy before export
							Game game = new Game(getGames().getItem(i));
							game.video = "";

							jarr.put(game.to_json());
						}
					}
					jobj.put("version", 1.0);
					jobj.put("games", jarr);

					// The file lives in the external cache and is shared through the FileProvider
					// authority packageName + ".provider".
					File shareFile = File.createTempFile("Amicus", ".amicusgame", getContext().getExternalCacheDir());
					shareFile.deleteOnExit();

					try (BufferedWriter writer = new BufferedWriter(new FileWriter(shareFile))) {
						writer.write(jobj.toString());
					}

					share.putExtra(Intent.EXTRA_STREAM,
							FileProvider.getUriForFile(getContext().getApplicationContext(),
									getContext().getApplicationContext().getPackageName() + ".provider",
									shareFile)
					);

					startActivity(Intent.createChooser(share, "Sharing Option"));
				} catch (IOException e) {
					Toast.makeText(getContext(), "IO Error, share failed!", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(getContext(), "Data Error, share failed!", Toast.LENGTH_SHORT).show();
				} finally {
					// Returning from finally makes this case always report not handled, even after
					// a successful share.
					return false;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
    }

	// using this will drop the references to the selected items
    public void reloadList() {
	    itemAdapter.clear();  // this includes a notify

	    for(Game g: getGames().items) {
		    itemAdapter.add(new ExerciseItem().setGame(g));
	    }
	    fastAdapter.notifyDataSetChanged();
    }

	// using this will keep the references to the selected items
	public void listChanged(int index, ListChanges what) {
		// index is a games index, which a search filter's rows do not follow; then the filter
		// drops its copy of the old rows, and the rows are reloaded and filtered again.
		CharSequence filter = itemAdapter.getItemFilter().getConstraint();
		if (!TextUtils.isEmpty(filter)) {
			itemAdapter.getItemFilter().performFiltering(null);
			reloadList();
			itemAdapter.filter(filter);
			return;
		}
		switch(what) {
			case added:
				itemAdapter.add(index, new ExerciseItem().setGame(getGames().getItem(index)));
				fastAdapter.notifyDataSetChanged();
				break;
			case changed:
				itemAdapter.set(index, new ExerciseItem().setGame(getGames().getItem(index)));
				fastAdapter.notifyDataSetChanged();
				break;
		}
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener, since taps and the add button report
            // to it.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
		// Drag is switched off while a submitted filter may be active, because drag positions
		// would not match game indices.
		touchCallback.setIsDragEnabled(false);

	    itemAdapter.filter(query);
        return false;
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		// Drag is only allowed when the search text is empty.
		touchCallback.setIsDragEnabled(TextUtils.isEmpty(newText));

		itemAdapter.filter(newText);
		return false;
	}

	@Override
	public void onReset() {

	}

	public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(int position);
    }

	/**
	 * Moves happen only in edit mode; each step swaps the two games in the list to keep it in step
	 * with the adapter.
	 */
	public boolean itemTouchOnMove(int oldPosition, int newPosition) {
    	if(editMode) {
		    DragDropUtil.onMove(itemAdapter, oldPosition, newPosition); // change position
		    // The game is held first because the setItem on the next line overwrites oldPosition;
		    // the rows keep the same objects as the list.
		    Game g = getGames().getItem(oldPosition);
		    getGames().setItem(oldPosition, getGames().getItem(newPosition));
		    getGames().setItem(newPosition, g);
		    return true;
	    }
	    return false;
	}

	/**
	 * Reports both indices as changed to the activity; itemTouchOnMove already moved the games.
	 */
	public void itemTouchDropped(int oldPosition, int newPosition) {
		((MainActivity)getActivity()).gamesChanged(oldPosition, ListChanges.changed);
		((MainActivity)getActivity()).gamesChanged(newPosition, ListChanges.changed);
	}

	@Override
	public void itemSwiped(int position, int direction) {
    	// Deletion waits for confirmation; the swiped row stays displaced until one callback runs.
    	AmicusDialogs.sureToDelete(getActivity())
		    .done(new DoneCallback() {
			    @Override
			    public void onDone(Object result) {
				    // remove the item from everywhere
				    itemAdapter.remove(position); // remove from visible list
				    fastAdapter.notifyAdapterDataSetChanged(); // force redraw
				    getGames().removeAtIndex(position);

				    ((MainActivity)getActivity()).gamesChanged(position, ListChanges.deleted);
			    }
		    })
		    .fail(new FailCallback(){
			    public void onFail(Object result) {
				    // do not remove or redraw but make sure the original configuration is restored
				    fastAdapter.notifyAdapterItemChanged(position);
			    }
		    });
	}

	private String newExerciseVideo=null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 2 with an OK result is handled; the chosen media path is kept for the next
		// properties dialog.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Cursor cursor = null;
				try {
					String[] proj = {MediaStore.Images.Media.DATA};

					cursor = getContext().getContentResolver().query(data.getData(), proj, null, null, null);

					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String selectedImagePath = cursor.getString(column_index);

					// update data
					newExerciseVideo = selectedImagePath;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void itemsFiltered(@Nullable CharSequence constraint, @Nullable List<ExerciseItem> results) {

	}
}
