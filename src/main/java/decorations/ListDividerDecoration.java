package decorations;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Divider line between the rows of a vertical RecyclerView list. Without a drawable it uses the
 * theme's list divider.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context) {
        super(context, DividerItemDecoration.VERTICAL);
    }

    public ListDividerDecoration(Context context, int dividerRes) {
        this(context);
        setDrawable(ContextCompat.getDrawable(context, dividerRes));
    }
}
