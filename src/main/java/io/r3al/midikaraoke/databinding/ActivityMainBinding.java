/*
 * Collects typed references to the views of the activity_main layout, so callers read fields
 * instead of repeating id lookups. Either inflate overload turns the layout resource into a view
 * tree and hands its root to bind, or a caller passes an already inflated root to bind directly.
 * bind resolves each required id beneath that root in a fixed order and calls the private
 * constructor only after every lookup has returned a view. Once built, the object does not change:
 * all fields are final and point into the one tree that getRoot returns.
 */
package io.r3al.midikaraoke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.r3al.midikaraoke.R;
import io.r3al.midikaraoke.midi.LyricView;
import io.r3al.midikaraoke.stage.OrbBackgroundView;
import io.r3al.midikaraoke.stage.PitchGuideView;

/**
 * Implements ViewBinding so that code working with any binding can reach the root through getRoot.
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout. getRoot returns it, and it is the same object
   * stored in the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView backgroundButton;

  /**
   * A media3 PlayerView. bind accepts it only if the view under R.id.bgvView is a PlayerView or a
   * subclass; any other class fails the typed assignment with ClassCastException.
   */
  @NonNull
  public final PlayerView bgvView;

  @NonNull
  public final TextView connectUrl;

  @NonNull
  public final LinearLayout contentRow;

  @NonNull
  public final FrameLayout controlBar;

  @NonNull
  public final TextView countdownNext;

  @NonNull
  public final LinearLayout countdownOverlay;

  @NonNull
  public final TextView countdownSeconds;

  @NonNull
  public final LinearLayout idleOverlay;

  @NonNull
  public final TextView idleSearchButton;

  @NonNull
  public final TextView importButton;

  @NonNull
  public final TextView importDetail;

  @NonNull
  public final TextView importDone;

  @NonNull
  public final LinearLayout importOverlay;

  @NonNull
  public final ProgressBar importProgress;

  @NonNull
  public final TextView importTitle;

  @NonNull
  public final TextView keyDownButton;

  @NonNull
  public final TextView keyUpButton;

  @NonNull
  public final LinearLayout keyboard;

  @NonNull
  public final TextView keyboardSizeToggle;

  @NonNull
  public final TextView libraryInfo;

  @NonNull
  public final TextView licenseActivateButton;

  @NonNull
  public final TextView licenseCode;

  /**
   * An EditText rather than a plain TextView, so callers get the editable text API without
   * casting.
   */
  @NonNull
  public final EditText licenseKeyInput;

  @NonNull
  public final ScrollView licenseOverlay;

  @NonNull
  public final TextView licensePasteButton;

  @NonNull
  public final ImageView licenseQr;

  @NonNull
  public final LinearLayout licenseRemoteGroup;

  @NonNull
  public final LinearLayout licenseSelfGroup;

  @NonNull
  public final TextView licenseShareButton;

  @NonNull
  public final TextView licenseStatus;

  @NonNull
  public final TextView licenseUrl;

  @NonNull
  public final TextView listsButton;

  @NonNull
  public final TextView loadingLabel;

  @NonNull
  public final LinearLayout loadingOverlay;

  /**
   * Typed as the project's LyricView, so the element with this id must be that class or a
   * subclass. The same rule holds for orbView and pitchGuide below.
   */
  @NonNull
  public final LyricView lyricView;

  @NonNull
  public final TextView melodyButton;

  @NonNull
  public final TextView micIcon;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final OrbBackgroundView orbView;

  @NonNull
  public final PitchGuideView pitchGuide;

  @NonNull
  public final TextView placeCaption;

  @NonNull
  public final ImageButton playPauseButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView qrButton;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final LinearLayout qrPanel;

  @NonNull
  public final ImageView qrPanelImage;

  @NonNull
  public final TextView qrPanelUrl;

  @NonNull
  public final TextView queueTicker;

  /**
   * Not found by id. bind casts the root view itself into this field, so root and getRoot() hold
   * the same FrameLayout.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView scoreMessage;

  @NonNull
  public final LinearLayout scoreOverlay;

  @NonNull
  public final TextView scoreValue;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchPanel;

  @NonNull
  public final LinearLayout searchResults;

  @NonNull
  public final ScrollView searchScroll;

  @NonNull
  public final TextView searchStatus;

  @NonNull
  public final TextView settingsLabel;

  @NonNull
  public final TextView songInfo;

  @NonNull
  public final FrameLayout stage;

  /**
   * Declared as a plain View, so the lookup accepts a widget of any class with this id. Callers
   * get only the View API unless they cast.
   */
  @NonNull
  public final View stageScrim;

  @NonNull
  public final TextView tempoDownButton;

  @NonNull
  public final TextView tempoUpButton;

  @NonNull
  public final TextView timeLabel;

  /**
   * Private and reached only from bind, which passes a non-null, correctly typed view for each
   * parameter. The parameter order must match bind's argument list exactly. Many neighbouring
   * parameters share the TextView type, so a swap would still compile but would wire the wrong
   * view into a field.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView backgroundButton,
      @NonNull PlayerView bgvView, @NonNull TextView connectUrl, @NonNull LinearLayout contentRow,
      @NonNull FrameLayout controlBar, @NonNull TextView countdownNext,
      @NonNull LinearLayout countdownOverlay, @NonNull TextView countdownSeconds,
      @NonNull LinearLayout idleOverlay, @NonNull TextView idleSearchButton,
      @NonNull TextView importButton, @NonNull TextView importDetail, @NonNull TextView importDone,
      @NonNull LinearLayout importOverlay, @NonNull ProgressBar importProgress,
      @NonNull TextView importTitle, @NonNull TextView keyDownButton, @NonNull TextView keyUpButton,
      @NonNull LinearLayout keyboard, @NonNull TextView keyboardSizeToggle,
      @NonNull TextView libraryInfo, @NonNull TextView licenseActivateButton,
      @NonNull TextView licenseCode, @NonNull EditText licenseKeyInput,
      @NonNull ScrollView licenseOverlay, @NonNull TextView licensePasteButton,
      @NonNull ImageView licenseQr, @NonNull LinearLayout licenseRemoteGroup,
      @NonNull LinearLayout licenseSelfGroup, @NonNull TextView licenseShareButton,
      @NonNull TextView licenseStatus, @NonNull TextView licenseUrl, @NonNull TextView listsButton,
      @NonNull TextView loadingLabel, @NonNull LinearLayout loadingOverlay,
      @NonNull LyricView lyricView, @NonNull TextView melodyButton, @NonNull TextView micIcon,
      @NonNull ImageButton nextButton, @NonNull OrbBackgroundView orbView,
      @NonNull PitchGuideView pitchGuide, @NonNull TextView placeCaption,
      @NonNull ImageButton playPauseButton, @NonNull ProgressBar progressBar,
      @NonNull TextView qrButton, @NonNull ImageView qrImage, @NonNull LinearLayout qrPanel,
      @NonNull ImageView qrPanelImage, @NonNull TextView qrPanelUrl,
      @NonNull TextView queueTicker, @NonNull FrameLayout root, @NonNull TextView scoreMessage,
      @NonNull LinearLayout scoreOverlay, @NonNull TextView scoreValue,
      @NonNull TextView searchButton, @NonNull EditText searchInput,
      @NonNull LinearLayout searchPanel, @NonNull LinearLayout searchResults,
      @NonNull ScrollView searchScroll, @NonNull TextView searchStatus,
      @NonNull TextView settingsLabel, @NonNull TextView songInfo, @NonNull FrameLayout stage,
      @NonNull View stageScrim, @NonNull TextView tempoDownButton,
      @NonNull TextView tempoUpButton, @NonNull TextView timeLabel) {
    this.rootView = rootView;
    this.backgroundButton = backgroundButton;
    this.bgvView = bgvView;
    this.connectUrl = connectUrl;
    this.contentRow = contentRow;
    this.controlBar = controlBar;
    this.countdownNext = countdownNext;
    this.countdownOverlay = countdownOverlay;
    this.countdownSeconds = countdownSeconds;
    this.idleOverlay = idleOverlay;
    this.idleSearchButton = idleSearchButton;
    this.importButton = importButton;
    this.importDetail = importDetail;
    this.importDone = importDone;
    this.importOverlay = importOverlay;
    this.importProgress = importProgress;
    this.importTitle = importTitle;
    this.keyDownButton = keyDownButton;
    this.keyUpButton = keyUpButton;
    this.keyboard = keyboard;
    this.keyboardSizeToggle = keyboardSizeToggle;
    this.libraryInfo = libraryInfo;
    this.licenseActivateButton = licenseActivateButton;
    this.licenseCode = licenseCode;
    this.licenseKeyInput = licenseKeyInput;
    this.licenseOverlay = licenseOverlay;
    this.licensePasteButton = licensePasteButton;
    this.licenseQr = licenseQr;
    this.licenseRemoteGroup = licenseRemoteGroup;
    this.licenseSelfGroup = licenseSelfGroup;
    this.licenseShareButton = licenseShareButton;
    this.licenseStatus = licenseStatus;
    this.licenseUrl = licenseUrl;
    this.listsButton = listsButton;
    this.loadingLabel = loadingLabel;
    this.loadingOverlay = loadingOverlay;
    this.lyricView = lyricView;
    this.melodyButton = melodyButton;
    this.micIcon = micIcon;
    this.nextButton = nextButton;
    this.orbView = orbView;
    this.pitchGuide = pitchGuide;
    this.placeCaption = placeCaption;
    this.playPauseButton = playPauseButton;
    this.progressBar = progressBar;
    this.qrButton = qrButton;
    this.qrImage = qrImage;
    this.qrPanel = qrPanel;
    this.qrPanelImage = qrPanelImage;
    this.qrPanelUrl = qrPanelUrl;
    this.queueTicker = queueTicker;
    // Receives the same object as rootView, because bind passes the cast rootView for both
    // parameters.
    this.root = root;
    this.scoreMessage = scoreMessage;
    this.scoreOverlay = scoreOverlay;
    this.scoreValue = scoreValue;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.searchPanel = searchPanel;
    this.searchResults = searchResults;
    this.searchScroll = searchScroll;
    this.searchStatus = searchStatus;
    this.settingsLabel = settingsLabel;
    this.songInfo = songInfo;
    this.stage = stage;
    this.stageScrim = stageScrim;
    this.tempoDownButton = tempoDownButton;
    this.tempoUpButton = tempoUpButton;
    this.timeLabel = timeLabel;
  }

  /**
   * Returns the outermost view of the tree, which is the view a caller attaches to a window or a
   * container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false. The tree is built detached, and its
   * root gets no layout params derived from a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build the root's layout params from the parent's type, even
   * when the root is not attached. parent must be non-null whenever attachToParent is true, since
   * addView is then called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent. Attaching is done separately below, which guarantees that bind receives the
    // FrameLayout root and not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaches before binding. bind searches only beneath root, so the lookup result is the same
    // whether or not the root is attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws because a view is missing, a root attached just above stays in parent.
    return bind(root);
  }

  /**
   * Resolves each required id beneath rootView, checks every result for null, then builds the
   * binding. rootView must be the layout's FrameLayout root; otherwise the cast after the
   * queueTicker lookup fails with ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Every view is required; the first missing one breaks out with its id for the error message.
    int id;
    // The labeled block gives every failed lookup one shared error path below. Control leaves the
    // block only through a break, since the success path returns from inside it.
    missingId: {
      // id is assigned before each lookup so that, at the moment of a break, it still holds the id
      // whose view was null. Moving an assignment after its lookup would report the previous
      // view's name instead.
      id = R.id.backgroundButton;
      // findChildViewById searches the views beneath rootView, not rootView itself. The result is
      // assigned to the declared type, so a view with this id but of another class raises
      // ClassCastException instead of breaking out.
      TextView backgroundButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundButton == null) {
        // Breaking here leaves id set to R.id.backgroundButton and skips every later lookup.
        break missingId;
      }

      id = R.id.bgvView;
      PlayerView bgvView = ViewBindings.findChildViewById(rootView, id);
      if (bgvView == null) {
        break missingId;
      }

      id = R.id.connectUrl;
      TextView connectUrl = ViewBindings.findChildViewById(rootView, id);
      if (connectUrl == null) {
        break missingId;
      }

      id = R.id.contentRow;
      LinearLayout contentRow = ViewBindings.findChildViewById(rootView, id);
      if (contentRow == null) {
        break missingId;
      }

      id = R.id.controlBar;
      FrameLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.countdownNext;
      TextView countdownNext = ViewBindings.findChildViewById(rootView, id);
      if (countdownNext == null) {
        break missingId;
      }

      id = R.id.countdownOverlay;
      LinearLayout countdownOverlay = ViewBindings.findChildViewById(rootView, id);
      if (countdownOverlay == null) {
        break missingId;
      }

      id = R.id.countdownSeconds;
      TextView countdownSeconds = ViewBindings.findChildViewById(rootView, id);
      if (countdownSeconds == null) {
        break missingId;
      }

      id = R.id.idleOverlay;
      LinearLayout idleOverlay = ViewBindings.findChildViewById(rootView, id);
      if (idleOverlay == null) {
        break missingId;
      }

      id = R.id.idleSearchButton;
      TextView idleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (idleSearchButton == null) {
        break missingId;
      }

      // From here on each block repeats the same three steps: set id, look up, break on null. A
      // new view must follow the same pattern and keep its id assignment first.
      id = R.id.importButton;
      TextView importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.importDetail;
      TextView importDetail = ViewBindings.findChildViewById(rootView, id);
      if (importDetail == null) {
        break missingId;
      }

      id = R.id.importDone;
      TextView importDone = ViewBindings.findChildViewById(rootView, id);
      if (importDone == null) {
        break missingId;
      }

      id = R.id.importOverlay;
      LinearLayout importOverlay = ViewBindings.findChildViewById(rootView, id);
      if (importOverlay == null) {
        break missingId;
      }

      id = R.id.importProgress;
      ProgressBar importProgress = ViewBindings.findChildViewById(rootView, id);
      if (importProgress == null) {
        break missingId;
      }

      id = R.id.importTitle;
      TextView importTitle = ViewBindings.findChildViewById(rootView, id);
      if (importTitle == null) {
        break missingId;
      }

      id = R.id.keyDownButton;
      TextView keyDownButton = ViewBindings.findChildViewById(rootView, id);
      if (keyDownButton == null) {
        break missingId;
      }

      id = R.id.keyUpButton;
      TextView keyUpButton = ViewBindings.findChildViewById(rootView, id);
      if (keyUpButton == null) {
        break missingId;
      }

      id = R.id.keyboard;
      LinearLayout keyboard = ViewBindings.findChildViewById(rootView, id);
      if (keyboard == null) {
        break missingId;
      }

      id = R.id.keyboardSizeToggle;
      TextView keyboardSizeToggle = ViewBindings.findChildViewById(rootView, id);
      if (keyboardSizeToggle == null) {
        break missingId;
      }

      id = R.id.libraryInfo;
      TextView libraryInfo = ViewBindings.findChildViewById(rootView, id);
      if (libraryInfo == null) {
        break missingId;
      }

      id = R.id.licenseActivateButton;
      TextView licenseActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseActivateButton == null) {
        break missingId;
      }

      id = R.id.licenseCode;
      TextView licenseCode = ViewBindings.findChildViewById(rootView, id);
      if (licenseCode == null) {
        break missingId;
      }

      // The cast to EditText also accepts EditText subclasses; a plain TextView under this id
      // throws ClassCastException.
      id = R.id.licenseKeyInput;
      EditText licenseKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (licenseKeyInput == null) {
        break missingId;
      }

      id = R.id.licenseOverlay;
      ScrollView licenseOverlay = ViewBindings.findChildViewById(rootView, id);
      if (licenseOverlay == null) {
        break missingId;
      }

      id = R.id.licensePasteButton;
      TextView licensePasteButton = ViewBindings.findChildViewById(rootView, id);
      if (licensePasteButton == null) {
        break missingId;
      }

      id = R.id.licenseQr;
      ImageView licenseQr = ViewBindings.findChildViewById(rootView, id);
      if (licenseQr == null) {
        break missingId;
      }

      id = R.id.licenseRemoteGroup;
      LinearLayout licenseRemoteGroup = ViewBindings.findChildViewById(rootView, id);
      if (licenseRemoteGroup == null) {
        break missingId;
      }

      id = R.id.licenseSelfGroup;
      LinearLayout licenseSelfGroup = ViewBindings.findChildViewById(rootView, id);
      if (licenseSelfGroup == null) {
        break missingId;
      }

      id = R.id.licenseShareButton;
      TextView licenseShareButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseShareButton == null) {
        break missingId;
      }

      id = R.id.licenseStatus;
      TextView licenseStatus = ViewBindings.findChildViewById(rootView, id);
      if (licenseStatus == null) {
        break missingId;
      }

      id = R.id.licenseUrl;
      TextView licenseUrl = ViewBindings.findChildViewById(rootView, id);
      if (licenseUrl == null) {
        break missingId;
      }

      id = R.id.listsButton;
      TextView listsButton = ViewBindings.findChildViewById(rootView, id);
      if (listsButton == null) {
        break missingId;
      }

      id = R.id.loadingLabel;
      TextView loadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (loadingLabel == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      // Custom view classes are checked the same way as platform widgets. The element found under
      // this id must be a LyricView or a subclass.
      id = R.id.lyricView;
      LyricView lyricView = ViewBindings.findChildViewById(rootView, id);
      if (lyricView == null) {
        break missingId;
      }

      id = R.id.melodyButton;
      TextView melodyButton = ViewBindings.findChildViewById(rootView, id);
      if (melodyButton == null) {
        break missingId;
      }

      id = R.id.micIcon;
      TextView micIcon = ViewBindings.findChildViewById(rootView, id);
      if (micIcon == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // Same rule as the lyric view: the element must be an OrbBackgroundView or a subclass.
      id = R.id.orbView;
      OrbBackgroundView orbView = ViewBindings.findChildViewById(rootView, id);
      if (orbView == null) {
        break missingId;
      }

      id = R.id.pitchGuide;
      PitchGuideView pitchGuide = ViewBindings.findChildViewById(rootView, id);
      if (pitchGuide == null) {
        break missingId;
      }

      id = R.id.placeCaption;
      TextView placeCaption = ViewBindings.findChildViewById(rootView, id);
      if (placeCaption == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      ImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.qrButton;
      TextView qrButton = ViewBindings.findChildViewById(rootView, id);
      if (qrButton == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrPanel;
      LinearLayout qrPanel = ViewBindings.findChildViewById(rootView, id);
      if (qrPanel == null) {
        break missingId;
      }

      id = R.id.qrPanelImage;
      ImageView qrPanelImage = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelImage == null) {
        break missingId;
      }

      id = R.id.qrPanelUrl;
      TextView qrPanelUrl = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelUrl == null) {
        break missingId;
      }

      id = R.id.queueTicker;
      TextView queueTicker = ViewBindings.findChildViewById(rootView, id);
      if (queueTicker == null) {
        // queueTicker is the last lookup before the root cast, so a bad root type surfaces only
        // once every view looked up so far has been found.
        break missingId;
      }

      // Cast here, after the preceding lookups. A root that is not a FrameLayout throws
      // ClassCastException only if every earlier view was found; otherwise the missing-view
      // exception wins. For example, a LinearLayout root that also lacks backgroundButton produces
      // the NullPointerException naming backgroundButton.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.scoreMessage;
      TextView scoreMessage = ViewBindings.findChildViewById(rootView, id);
      if (scoreMessage == null) {
        break missingId;
      }

      id = R.id.scoreOverlay;
      LinearLayout scoreOverlay = ViewBindings.findChildViewById(rootView, id);
      if (scoreOverlay == null) {
        break missingId;
      }

      id = R.id.scoreValue;
      TextView scoreValue = ViewBindings.findChildViewById(rootView, id);
      if (scoreValue == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchPanel;
      LinearLayout searchPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchPanel == null) {
        break missingId;
      }

      id = R.id.searchResults;
      LinearLayout searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchScroll;
      ScrollView searchScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchScroll == null) {
        break missingId;
      }

      id = R.id.searchStatus;
      TextView searchStatus = ViewBindings.findChildViewById(rootView, id);
      if (searchStatus == null) {
        break missingId;
      }

      id = R.id.settingsLabel;
      TextView settingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsLabel == null) {
        break missingId;
      }

      id = R.id.songInfo;
      TextView songInfo = ViewBindings.findChildViewById(rootView, id);
      if (songInfo == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.stageScrim;
      // Because the target type is View, this lookup can only fail by returning null, never by a
      // class mismatch.
      View stageScrim = ViewBindings.findChildViewById(rootView, id);
      if (stageScrim == null) {
        break missingId;
      }

      id = R.id.tempoDownButton;
      TextView tempoDownButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoDownButton == null) {
        break missingId;
      }

      id = R.id.tempoUpButton;
      TextView tempoUpButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoUpButton == null) {
        break missingId;
      }

      // The final lookup. Passing its null check means every required id resolved, so the
      // constructor below receives no null argument.
      id = R.id.timeLabel;
      TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeLabel == null) {
        break missingId;
      }

      // rootView is cast again rather than reusing root. Both refer to the same object, so the
      // rootView and root fields end up identical.
      return new ActivityMainBinding((FrameLayout) rootView, backgroundButton, bgvView, connectUrl,
          contentRow, controlBar, countdownNext, countdownOverlay, countdownSeconds, idleOverlay,
          idleSearchButton, importButton, importDetail, importDone, importOverlay, importProgress,
          importTitle, keyDownButton, keyUpButton, keyboard, keyboardSizeToggle, libraryInfo,
          licenseActivateButton, licenseCode, licenseKeyInput, licenseOverlay, licensePasteButton,
          licenseQr, licenseRemoteGroup, licenseSelfGroup, licenseShareButton, licenseStatus,
          licenseUrl, listsButton, loadingLabel, loadingOverlay, lyricView, melodyButton, micIcon,
          nextButton, orbView, pitchGuide, placeCaption, playPauseButton, progressBar, qrButton,
          qrImage, qrPanel, qrPanelImage, qrPanelUrl, queueTicker, root, scoreMessage, scoreOverlay,
          scoreValue, searchButton, searchInput, searchPanel, searchResults, searchScroll,
          searchStatus, settingsLabel, songInfo, stage, stageScrim, tempoDownButton, tempoUpButton,
          timeLabel);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name in package:type/entry form; a missing timeLabel, for example, yields a name ending in
    // ":id/timeLabel".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so callers that handle missing views must catch
    // that type. When several views are absent, only the first in lookup order is reported: with
    // importDone and timeLabel both missing, the message names importDone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
