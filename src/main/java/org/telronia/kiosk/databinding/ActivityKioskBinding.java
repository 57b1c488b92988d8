// Written as the view binder compiler writes it: no generator runs in this Maven build.
package org.telronia.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import org.telronia.kiosk.R;

/**
 * Holds the nine child views of the activity_kiosk layout, found once when inflating, so callers
 * read them as fields instead of repeating lookups; the constructor is private, so instances come
 * only from inflate.
 */
public final class ActivityKioskBinding {
  /**
   * The inflated layout's top view, kept private and handed out only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnMatific;

  @NonNull
  public final Button btnPortal;

  @NonNull
  public final LinearLayout homeScreen;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tabIndicator;

  @NonNull
  public final FrameLayout webviewContainer;

  @NonNull
  public final LinearLayout webviewScreen;

  private ActivityKioskBinding(@NonNull FrameLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnMatific, @NonNull Button btnPortal, @NonNull LinearLayout homeScreen,
      @NonNull ImageView imgLogo, @NonNull ProgressBar progressBar,
      @NonNull TextView tabIndicator, @NonNull FrameLayout webviewContainer,
      @NonNull LinearLayout webviewScreen) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMatific = btnMatific;
    this.btnPortal = btnPortal;
    this.homeScreen = homeScreen;
    this.imgLogo = imgLogo;
    this.progressBar = progressBar;
    this.tabIndicator = tabIndicator;
    this.webviewContainer = webviewContainer;
    this.webviewScreen = webviewScreen;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the caller must attach getRoot() itself
   * (for example with setContentView), and the root's own layout attributes get no parent to apply
   * them.
   */
  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_kiosk, null, false);
    // Holds the id of the view being looked up, so after a break it still names the view that was
    // not found.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor call and
    // falling through to the single error path below; the lookups run in a fixed order, so when
    // several views are missing only the first in this order is reported.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMatific;
      Button btnMatific = rootView.findViewById(id);
      if (btnMatific == null) {
        break missingId;
      }

      id = R.id.btnPortal;
      Button btnPortal = rootView.findViewById(id);
      if (btnPortal == null) {
        break missingId;
      }

      id = R.id.homeScreen;
      LinearLayout homeScreen = rootView.findViewById(id);
      if (homeScreen == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = rootView.findViewById(id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabIndicator;
      TextView tabIndicator = rootView.findViewById(id);
      if (tabIndicator == null) {
        break missingId;
      }

      id = R.id.webviewContainer;
      FrameLayout webviewContainer = rootView.findViewById(id);
      if (webviewContainer == null) {
        break missingId;
      }

      id = R.id.webviewScreen;
      LinearLayout webviewScreen = rootView.findViewById(id);
      if (webviewScreen == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a FrameLayout; any other root type throws
      // ClassCastException here even when all nine views were found.
      return new ActivityKioskBinding((FrameLayout) rootView, btnClose, btnMatific, btnPortal,
          homeScreen, imgLogo, progressBar, tabIndicator, webviewContainer, webviewScreen);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view, for example org.telronia.kiosk:id/btnClose.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
