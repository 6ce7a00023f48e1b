/*
 * Lists stored users from a cursor loader in a RecyclerView, with a hint view shown when there are
 * none. Tapping a row reads it into a User and hands it to the host. A long press asks for
 * confirmation and then clears that user's data in the background. The activity's add button asks
 * the host to add a user. The loader's listener feeds each new cursor to the adapter, and the
 * click handlers read from it by position.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CursorRecyclerAdapter;
import app.adapters.UserAdapter;
import app.database2.UserDao;
import app.task.ClearUserDataTask;
import app.util.AlertDialogs;
import app.util.RxUtils;
import loaders.CursorLoaderCallbacks;
import loaders.UserCursorLoaderCallbacks;

import com.melrinia.cashdesk.mobile.models.User;

import io.reactivex.functions.Consumer;

public class UserListFragment extends BaseInputFragment {
    public interface UserListCallback {
        void onAddClicked();
        void onUserSelected(User user);
    }

    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        return fragment;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        // No back arrow: the base class leaves the toolbar without a navigation icon and turns off
        // up on the action bar.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_users, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View emptyView = view.findViewById(R.id.empty_view);
        SpannableString textSpan = new SpannableString(getString(R.string.user_list_hint));
        // Colours the hint from character 6 to its end. A hint shorter than 6 characters makes
        // setSpan throw.
        textSpan.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.highlight_text)),
                6,
                textSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        TextView wdiv = (TextView) view.findViewById(R.id.wdiv);
        wdiv.setText(textSpan);
        RecyclerView listView = (RecyclerView)view.findViewById(R.id.recycler);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final UserAdapter adapter = new UserAdapter();
        listView.setAdapter(adapter);

        CursorLoaderCallbacks callbacks = new UserCursorLoaderCallbacks(null,
                getActivity());
        callbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {

                // A null cursor is ignored, leaving the adapter and the empty view as they were.
                if(cursor == null)
                    return;

                // Rewinding first makes moveToNext test for a first row regardless of where
                // earlier readers left the position. A non-empty cursor hides the empty view.
                cursor.moveToPosition(-1);
                emptyView.setVisibility(cursor.moveToNext()? View.GONE : View.VISIBLE);
                adapter.swapCursor(cursor);
            }
        });
        adapter.setOnItemClickListener(new CursorRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Cursor cursor, int position) {
                // readEntity reads the cursor's current row, so the cursor must be moved to the
                // clicked position first.
                cursor.moveToPosition(position);
                User selectedUser = new UserDao().readEntity(cursor);
                ((UserListCallback)callbackHost).onUserSelected(selectedUser);
            }
        });
        adapter.setOnItemLongClickListener(new CursorRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Cursor cursor, int position) {
                cursor.moveToPosition(position);
                // Read before the dialog opens, so the confirmed action targets the pressed row
                // even if the cursor moves later.
                final User user = new UserDao().readEntity(cursor);
                AlertDialogs.showConfirm(getActivity(), R.string.delete_user_prompt, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only when the dialog's confirm button is pressed.
                        new ClearUserDataTask(user).runAsync();
                    }
                });
            }
        });
        // Loader id 0. initLoader reuses an existing loader with that id, delivering its last
        // cursor to these callbacks.
        getLoaderManager().initLoader(0, null, callbacks);

        // The add button is looked up in the activity, not in this fragment's view, so the
        // activity layout must contain R.id.add_button.
        addDisposable(
                RxUtils.clicksThrottled(getActivity().findViewById(R.id.add_button))
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                ((UserListCallback)callbackHost).onAddClicked();
                            }
                        })
        );
    }
}
