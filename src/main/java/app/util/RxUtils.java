/*
 * Wraps view clicks and list item clicks as RxJava observables, with throttled variants that pass
 * the first event and drop any others within the next 400 ms.
 */
package app.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public abstract class RxUtils {

  public static Observable itemClicksThrottled(AbsListView listView) {
    // The subject is hot, so positions clicked before anyone subscribes are lost.
    final PublishSubject<Integer> subject = PublishSubject.create();
    // This replaces any item click listener already set on the list.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        subject.onNext(position);
      }
    });
    // Taps at 0, 150 and 450 ms: 0 passes and opens a 400 ms window, 150 is dropped, and 450
    // passes.
    return subject.throttleFirst(400, TimeUnit.MILLISECONDS);
  }

  public static Observable clicks(View view) {
    return RxView.clicks(view);
  }

  public static Observable clicksThrottled(View view) {
    return RxView.clicks(view).throttleFirst(400, TimeUnit.MILLISECONDS);
  }
}
