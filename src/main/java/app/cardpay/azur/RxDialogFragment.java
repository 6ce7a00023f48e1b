/*
 * Gives dialog fragments one lazily created CompositeDisposable for their Rx subscriptions and
 * disposes all of them on detach.
 */
package app.cardpay.azur;

import androidx.fragment.app.DialogFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class RxDialogFragment extends DialogFragment {
   private CompositeDisposable disposables;

   protected void addDisposable(Disposable disposable) {
      if (this.disposables == null) {
         this.disposables = new CompositeDisposable();
      }

      this.disposables.add(disposable);
   }

   public void onDetach() {
      super.onDetach();
      if (this.disposables != null) {
         // clear rather than dispose, so the same container accepts new subscriptions if the
         // fragment is attached again.
         this.disposables.clear();
      }
   }
}
