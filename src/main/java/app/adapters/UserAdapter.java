/*
 * Shows users in a RecyclerView from a cursor, each row with a name and a photo. bindView passes
 * each holder to bindUser, which reads a User and writes "first last" as the name. The photo comes
 * from BitmapCache only when the picture is already cached; otherwise a placeholder is shown.
 */
package app.adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.UserDao;
import app.resources.DrawableIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.BitmapCache;

import com.melrinia.cashdesk.mobile.models.User;

/**
 * Адаптер для отображения списка пользователей в RecyclerView. Элемент состоит из фотографии и имени
 */
public class UserAdapter extends CursorRecyclerAdapter<UserAdapter.UserViewHolder>
{
	public static class UserViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView photoView;
		private TextView nameView;

		public UserViewHolder(View root)
		{
			super(root);
			this.nameView = root.findViewById(ViewIds.name);
			this.photoView = root.findViewById(ViewIds.userPhoto);
		}
	}

	public UserAdapter()
	{
		// Starts without a cursor.
		super(null);
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor)
	{
		bindUser((UserViewHolder) holder, cursor);
	}

	public void bindUser(UserViewHolder viewHolder, Cursor cursor)
	{
		UserDao userDao = new UserDao();
		User user = userDao.readEntity(cursor);
		// Formatting with "%s %s" prints "null" for a missing first or last name.
		viewHolder.nameView.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
		// Pictures are never loaded here; only already cached ones are displayed.
		if (user.getPictureId() != null && BitmapCache.getInstance().isCached(user.getPictureId()))
		{
			BitmapCache.getInstance().display(viewHolder.photoView, user.getPictureId(), null);
		}
		else
		{
			// The placeholder also clears a photo left on a reused holder.
			viewHolder.photoView.setImageResource(DrawableIds.userPhotoPlaceholder);
		}
	}

	@Override
	public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(StringIds2.userListItem, parent, false);
		return new UserViewHolder(view);
	}
}
