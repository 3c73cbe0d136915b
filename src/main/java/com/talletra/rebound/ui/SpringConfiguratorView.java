/*
 * Builds a spring-tuning panel in code and moves it up and down with a rebound Spring. The
 * spring's value starts at 1, a touch strip toggles it between 1 and 0, and the value maps
 * linearly onto translationY between 40dp and 280dp. A spinner lists the SpringConfigRegistry
 * presets; choosing one stores it as selectedConfig and moves two seek bars to its tension and
 * friction. Moving a seek bar converts its 0-100000 progress to an Origami value and writes it
 * into selectedConfig, the same object the registry holds.
 */
package com.talletra.rebound.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.rebound.OrigamiValueConverter;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringConfigRegistry;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.ui.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A view to configure a spring.
 */
public class SpringConfiguratorView extends FrameLayout {

  private final SpringConfigRegistry springConfigRegistry;
  private final SpinnerAdapter adapter;
  private final Spring spring;
  private SeekBar tensionSeekBar;
  private SeekBar frictionSeekBar;
  private TextView tensionLabel;
  private TextView frictionLabel;
  private Spinner presetSpinner;
  private SpringConfig selectedConfig;
  private final List<SpringConfig> springConfigs = new ArrayList<SpringConfig>();
  /**
   * Prints at most one fractional digit: 12.34 prints "12.3" and 100.0 prints "100".
   */
  private static final DecimalFormat FORMATTER = new DecimalFormat("#.#");
  private final int labelColor = Color.argb(0xFF, 0xE1, 0xE1, 0xE1);

  /**
   * Translation bounds in pixels, taken from 40dp and 280dp; a spring value of 0 maps to minY and
   * 1 maps to maxY.
   */
  private final float minY;
  private final float maxY;

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public SpringConfiguratorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    SpringSystem springSystem = SpringSystem.create();
    springConfigRegistry = SpringConfigRegistry.getInstance();
    adapter = new SpinnerAdapter(context);

    Resources res = getResources();
    minY = Util.dpToPx(40f, res);
    maxY = Util.dpToPx(280f, res);

    spring = springSystem.createSpring();
    SpringMotionListener motionSpringListener = new SpringMotionListener();
    // Starting both the current and end value at 1 places the panel at maxY, the same position
    // that setTranslationY(maxY) sets at the end of the constructor.
    spring.setCurrentValue(1)
        .setEndValue(1)
        .addListener(motionSpringListener);

    // buildControls assigns the seek bars, labels and spinner, so it must run before the lines
    // below use them.
    addView(buildControls(context));
    SeekListener seekListener = new SeekListener();
    // applySpring and SeekListener both scale by this same 100000 maximum; both must change
    // together or the mapping between progress and values drifts.
    tensionSeekBar.setMax(100000);
    tensionSeekBar.setOnSeekBarChangeListener(seekListener);
    frictionSeekBar.setMax(100000);
    frictionSeekBar.setOnSeekBarChangeListener(seekListener);
    presetSpinner.setAdapter(adapter);
    presetSpinner.setOnItemSelectedListener(new ItemSelectedListener());
    // Runs after the adapter and the selection listener are attached, so choosing entry 0 inside
    // reloadPresets goes through ItemSelectedListener.
    reloadPresets();
    setTranslationY(maxY);
  }

  public SpringConfiguratorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private View buildControls(Context context) {

    Resources res = getResources();
    int topPadding = Util.dpToPx(5, res);
    int controlPadding = Util.dpToPx(10, res);
    int labelPadding = Util.dpToPx(20, res);

    // One params object is shared by both seek bars: width 0 with weight 1 makes each bar fill the
    // row space left beside its 50dp label.
    TableLayout.LayoutParams seekBarLayoutParams = new TableLayout.LayoutParams(0, WRAP_CONTENT, 1);
    seekBarLayoutParams.setMargins(0, 0, topPadding, 0);

    FrameLayout controlSpace = new FrameLayout(context);
    FrameLayout.LayoutParams controlSpaceLayoutParams = Util.createLayoutParams(MATCH_PARENT,
        Util.dpToPx(300, res));
    controlSpace.setLayoutParams(controlSpaceLayoutParams);


    // The 20dp top margin leaves a strip above the dark background. The 60x40dp toggle view is
    // added to controlSpace last, at top center, so it draws over the background.
    FrameLayout background = new FrameLayout(context);
    FrameLayout.LayoutParams params = Util.createMatchParams();
    params.setMargins(0, labelPadding, 0, 0);
    background.setLayoutParams(params);
    background.setBackgroundColor(Color.argb(100, 0, 0, 0));
    controlSpace.addView(background);

    presetSpinner = new Spinner(context, Spinner.MODE_DIALOG);
    FrameLayout.LayoutParams spinnerParams = Util.createMatchWrapParams();
    spinnerParams.gravity = Gravity.TOP;
    spinnerParams.setMargins(controlPadding, controlPadding, controlPadding, 0);
    presetSpinner.setLayoutParams(spinnerParams);
    background.addView(presetSpinner);

    LinearLayout controlsContainer = new LinearLayout(context);
    FrameLayout.LayoutParams controlsContainerLayoutParams = Util.createMatchWrapParams();
    // Bottom gravity with an 80dp bottom margin keeps the two slider rows clear of the bottom edge
    // of the 300dp panel.
    controlsContainerLayoutParams.setMargins(0, 0, 0, Util.dpToPx(80, res));
    controlsContainerLayoutParams.gravity = Gravity.BOTTOM;
    controlsContainer.setLayoutParams(controlsContainerLayoutParams);
    controlsContainer.setOrientation(LinearLayout.VERTICAL);
    background.addView(controlsContainer);

    LinearLayout tensionContainer = new LinearLayout(context);
    FrameLayout.LayoutParams tensionContainerParams = Util.createMatchWrapParams();
    tensionContainerParams.setMargins(
        controlPadding,
        controlPadding,
        controlPadding,
        labelPadding);
    tensionContainer.setPadding(controlPadding, controlPadding, controlPadding, controlPadding);
    tensionContainer.setLayoutParams(tensionContainerParams);
    tensionContainer.setOrientation(LinearLayout.HORIZONTAL);
    controlsContainer.addView(tensionContainer);

    tensionSeekBar = new SeekBar(context);
    tensionSeekBar.setLayoutParams(seekBarLayoutParams);
    tensionContainer.addView(tensionSeekBar);

    tensionLabel = new TextView(getContext());
    tensionLabel.setTextColor(labelColor);
    FrameLayout.LayoutParams tensionLabelParams = Util.createLayoutParams(
        Util.dpToPx(50, res),
        LayoutParams.MATCH_PARENT);
    tensionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    tensionLabel.setLayoutParams(tensionLabelParams);
    tensionLabel.setMaxLines(1);
    tensionContainer.addView(tensionLabel);


    LinearLayout frictionContainer = new LinearLayout(context);
    FrameLayout.LayoutParams frictionContainerParams = Util.createMatchWrapParams();
    frictionContainerParams.setMargins(
        controlPadding,
        controlPadding,
        controlPadding,
        labelPadding);
    frictionContainer.setPadding(
        controlPadding,
        controlPadding,
        controlPadding,
        controlPadding);
    frictionContainer.setLayoutParams(frictionContainerParams);
    frictionContainer.setOrientation(LinearLayout.HORIZONTAL);
    controlsContainer.addView(frictionContainer);

    frictionSeekBar = new SeekBar(context);
    frictionSeekBar.setLayoutParams(seekBarLayoutParams);
    frictionContainer.addView(frictionSeekBar);

    frictionLabel = new TextView(getContext());
    frictionLabel.setTextColor(labelColor);
    FrameLayout.LayoutParams frictionLabelParams = Util.createLayoutParams(
        Util.dpToPx(50, res),
        LayoutParams.MATCH_PARENT);
    frictionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    frictionLabel.setLayoutParams(frictionLabelParams);
    frictionLabel.setMaxLines(1);
    frictionContainer.addView(frictionLabel);

    View toggleSpringButton = new View(context);
    FrameLayout.LayoutParams toggleSpringButtonParams = Util.createLayoutParams(
        Util.dpToPx(60, res),
        Util.dpToPx(40, res));
    toggleSpringButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    toggleSpringButton.setLayoutParams(toggleSpringButtonParams);
    toggleSpringButton.setOnTouchListener(new ToggleTouchListener());
    toggleSpringButton.setBackgroundColor(Color.argb(255, 0, 164, 209));
    controlSpace.addView(toggleSpringButton);

    return controlSpace;
  }

  public void reloadPresets() {
    // Entries keep map order except SpringConfig.defaultConfig, which is skipped in the loop and always
    // appended last.
    Map<SpringConfig, String> configs = springConfigRegistry.getAllSpringConfig();
    adapter.clearItems();
    springConfigs.clear();
    for (Map.Entry<SpringConfig, String> entry : configs.entrySet()) {
      SpringConfig config = entry.getKey();
      if (config != SpringConfig.defaultConfig) {
        springConfigs.add(entry.getKey());
        adapter.addItem(entry.getValue());
      }
    }
    springConfigs.add(SpringConfig.defaultConfig);
    adapter.addItem(configs.get(SpringConfig.defaultConfig));
    // clearItems and addItem already notify on each call; this final call covers the finished
    // list.
    adapter.notifyDataSetChanged();
    // Always true here, because defaultConfig is appended unconditionally.
    if (springConfigs.size() > 0) {
      presetSpinner.setSelection(0);
    }
  }

  private void applySpring(SpringConfig config) {
    //this is based around a 200 tension scale and a 0 to 50 friction scale
    int tension = Math.round(
        ((float) OrigamiValueConverter.origamiValueFromTension(config.tension) - 0) * 100000 / 200f);
    int friction = Math.round(
        ((float) OrigamiValueConverter.origamiValueFromFriction(config.friction) - 0) * 100000 / 50f);
    // Example: an Origami tension of 100 gives round(100 * 100000 / 200) = 50000, the middle of
    // the bar, and an Origami friction of 10 gives 20000. A changed progress fires SeekListener,
    // which converts it back and overwrites selectedConfig's tension and friction with the rounded
    // value.
    tensionSeekBar.setProgress(tension);
    frictionSeekBar.setProgress(friction);
  }

  /**
   * Maintains a list of items for a spinner. The index is used for the id
   */
  private class SpinnerAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> items;

    public SpinnerAdapter(Context context) {
      this.context = context;
      items = new ArrayList<String>();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Each add notifies observers, so reloadPresets sends one notification per preset.
     */
    public void addItem(String item) {
      items.add(item);
      notifyDataSetChanged();
    }

    public void clearItems() {
      items.clear();
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view;
      // Creates a padded TextView only when there is no view to reuse; a recycled view just gets
      // new text.
      if (convertView == null) {
        view = new TextView(context);
        AbsListView.LayoutParams param =
            new AbsListView.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        view.setLayoutParams(param);
        int padding = Util.dpToPx(12, getResources());
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(labelColor);
      } else {
        view = (TextView) convertView;
      }
      view.setText(items.get(position));
      return view;
    }
  }

  private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(
        AdapterView<?> parent,
        View view,
        int position,
        long id) {
      // position indexes springConfigs, which reloadPresets fills in the same order as the
      // adapter's labels, so label i matches config i.
      selectedConfig = springConfigs.get(position);
      applySpring(selectedConfig);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  private class SeekListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Maps progress back to the 0-200 Origami tension scale: 50000 gives 50000 * 200 / 100000f =
      // 100.0 and the label "T:100". The int product peaks at 20,000,000, within int range.
      if (seekBar == tensionSeekBar) {
        float value = 0 + (progress) * (200) / 100000f;
        // selectedConfig must already be set by a spinner selection; the change goes into the
        // shared SpringConfig object.
        selectedConfig.tension = OrigamiValueConverter.tensionFromOrigamiValue(value);
        String label = FORMATTER.format(value);
        tensionLabel.setText("T:" + label);
      }
      if (seekBar == frictionSeekBar) {
        // Friction uses a 0-50 scale: 20000 gives 20000 * 50 / 100000f = 10.0 and the label
        // "F:10".
        float value = 0f + (progress) * 50 / 100000f;
        selectedConfig.friction = OrigamiValueConverter.frictionFromOrigamiValue(value);
        String label = FORMATTER.format(value);
        frictionLabel.setText("F:" + label);
      }
    }
  }

  private class ToggleTouchListener implements OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Only ACTION_DOWN toggles. Returning true for every event, ACTION_DOWN included, makes this
      // strip the target of the rest of the gesture, and those later events do not toggle again.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        toggleSpring();
      }
      return true;
    }
  }

  private void toggleSpring() {
    double endValue = spring.getEndValue();
    // Any end value other than exactly 1 becomes 1; from the starting state of 1, the first tap
    // sends the spring to 0.
    spring.setEndValue(endValue == 1 ? 0 : 1);
  }

  private class SpringMotionListener implements SpringListener {

    @Override
    public void onSpringUpdate(Spring spring) {
      float mappedValue = (float) spring.getCurrentValue();
      // Linear map: a value of 0.5 lands at minY + 0.5 * (maxY - minY), which is 160dp with the
      // 40dp and 280dp bounds. When the spring overshoots past 0 or 1, the panel moves beyond
      // these bounds.
      float translationY = mappedValue * (maxY - minY) + minY;
      setTranslationY(translationY);
    }

    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }
  }
}
