/*
 * Runs a duct-sizing calculator screen where duct size, air flow (CFM or tonnage), friction loss
 * and velocity each have a seek bar paired with an edit text. A seek-bar move or a Done key press
 * builds a model object and pushes it into a PublishSubject. The subscriptions made in onResume
 * route it to an action that updates the paired view and then calls notifyCalcChanged. That method
 * snapshots every text field into DuctValues and hands it to the calculator selected by
 * lastSubmittedMode; the calculator answers through the DuctListener callbacks, which write
 * results back under isUpdating guard flags. calcType, isExisting and sessionId must be set before
 * onCreate, and onPause unsubscribes and stores the inputs under sessionId for the next onCreate
 * to reload.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.es.Baker.R;
import com.es.CEdev.adapters.ItemSpinnerAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.customViews.CustomImageView;
import com.es.CEdev.models.duct.DuctInputs;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.duct.AirFlow;
import com.es.CEdev.utils.duct.AirFlowCalc;
import com.es.CEdev.utils.duct.AirFlowListener;
import com.es.CEdev.utils.duct.DuctCalculator;
import com.es.CEdev.utils.duct.DuctListener;
import com.es.CEdev.utils.duct.DuctPicker;
import com.es.CEdev.utils.duct.DuctSizeFormat;
import com.es.CEdev.utils.duct.DuctSizer;
import com.es.CEdev.utils.duct.DuctValues;
import com.es.CEdev.utils.duct.MetricSource;
import com.es.CEdev.utils.duct.RectDuctCalc;
import com.es.CEdev.utils.duct.RoundDuctCalc;
import com.es.CEdev.utils.duct.Tolerance;
import com.es.CEdev.utils.duct.ValueFormatter;
import com.es.CEdev.utils.duct.Velocity;
import com.es.CEdev.utils.format.TonnageFormatter;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Implements the listener, picker and metric interfaces so the calculators, the size spinner
 * adapter, AirFlow and DuctSizer objects can call back into this fragment.
 */
public class DuctCalculatorFragment extends BaseFragment implements AirFlowListener
        , DuctListener, DuctPicker, MetricSource {

    public static final String TAG = DuctCalculatorFragment.class.toString();

    /**
     * Mode numbers serve both as keys of presenterMap and as the values sent through lockSubject;
     * initPresenters maps 1 to AirFlowCalc, 2 to RoundDuctCalc and 3 to RectDuctCalc.
     */
    private static int MODE_AIR_FLOW = 1;
    private static int MODE_FRICTION_LOSS = 2;
    private static int MODE_VELOCITY = 3;

    /**
     * Set to true by the spinner's selection listener; other code reads and resets it through
     * isSizeSelectionChanged and setSizeSelectionChanged.
     */
    private boolean sizeSelectionChanged = false;
    /**
     * Each of these four flags is raised just before a Done-key value is published and is cleared
     * by the matching value action on its next call, so the typed text is not replaced by text
     * rebuilt from the seek position.
     */
    private boolean isUpdatingDuctMeasurement = false;
    private boolean isUpdatingAirFlow = false;
    private boolean isUpdatingVelocityValue = false;
    private boolean isUpdatingFrictionValue = false;
    /**
     * Created lazily by getSelectedSizePair at spinner position 6, and replaced by onDerivedValue
     * when a calculator reports a rectangular size.
     */
    private Pair<Integer, DuctValues> selectedSize;
    /**
     * Middle spinner text restored from the saved model; the adapter can read it through
     * getPairRectangularSizeText until clearSavedRectangularSize resets it to null.
     */
    private String savedRectangularSize;

    /**
     * 0 selects flexible, 1 round and 2 rectangular duct, and any other value falls back to the
     * flexible label; only 2 creates, subscribes and saves the width inputs.
     */
    public int calcType;
    /**
     * Key under which prefs loads the stored model in onCreate and saves it in saveState.
     */
    public String sessionId;
    public Context context;
    /**
     * Switches between the two screen variants: true hides the duct measurement input and shows
     * the result views, false hides the results.
     */
    public boolean isExisting = false;
    /**
     * Null when prefs holds no model for sessionId, in which case both restore methods do nothing.
     */
    public DuctInputs savedState;
    /**
     * The plain subjects carry seek-bar moves to an action that rewrites the text; the Value
     * subjects carry Done-key values to an action that moves the seek bar.
     */
    private PublishSubject<AirFlow> airFlowTonnageSubject;
    private PublishSubject<AirFlow> airFlowTonnageValueSubject;
    private PublishSubject<Tolerance> frictionLossSubject;
    private PublishSubject<Tolerance> frictionLossValueSubject;
    private PublishSubject<Velocity> velocitySubject;
    private PublishSubject<Velocity> velocityValueSubject;
    private EditText airFlowTonnageValue;
    private TextView tonnageView;
    private TextView airFlowView;
    private TextView ductContentView;
    private TextView unitOfMeasureView;
    /**
     * ductMeasurementSubject carries duct seek-bar positions and rectangularWidthSubject carries
     * Done-key text from the duct field; rectangularHeightSubject carries width seek positions and
     * rectangularHeightValueSubject carries width Done text.
     */
    private PublishSubject<DuctSizer> ductMeasurementSubject;
    private PublishSubject<DuctSizer> rectangularWidthSubject;
    private PublishSubject<DuctSizer> rectangularHeightSubject;
    private PublishSubject<DuctSizer> rectangularHeightValueSubject;
    private EditText velocityValue;
    private TextView flexDiameterView;
    private TextView roundSteelDiameterView;
    private Spinner rectangularSizeSpinner;
    private TextView leftRectangularSizeView;
    private TextView rightRectangularSizeView;
    private SeekBar airFlowTonnageSeekBar;
    private EditText frictionLossValue;
    private SeekBar frictionLossSeekBar;
    /**
     * The two unit flags are kept opposite by restoreUnitState and by each label click, which
     * flips both.
     */
    private boolean isAirFlowUnit = true;
    private boolean isTonnageUnit = false;
    private boolean isFlexibleDuct = false;
    private float maxSeekValue;
    private AppPreferences prefs;
    /**
     * Receives a mode number whenever an input is focused or dragged; after subscribeLocks the
     * three lock image views are subscribed to it as well.
     */
    private PublishSubject<Integer> lockSubject;
    /**
     * Chooses the calculator run by notifyCalcChanged; onResume resets it to friction loss for the
     * existing variant and to air flow for the new one.
     */
    private int lastSubmittedMode = MODE_AIR_FLOW;

    /**
     * Guards the width text against being overwritten after a Done press, in the same way as the
     * flags above.
     */
    private boolean isUpdatingRectangularWidth = false;

    private View rootView;

    private CustomImageView velocityLock;
    private CustomImageView frictionLossLock;
    private CustomImageView airQuantityTonnageLock;

    /**
     * Created in subscribeAll and released in unsubscribeAll. The rectangular pair exists only
     * when calcType is 2 and the size subscription only when isExisting is true, so both methods
     * test the same conditions.
     */
    private Subscription airFlowLabelSubscription;
    private Subscription tonnageLabelSubscription;
    private Subscription airFlowTonnageSubscription;
    private Subscription airFlowTonnageValueSubscription;
    private Subscription frictionLossSubscription;
    private Subscription frictionLossValueSubscription;
    private Subscription velocitySubscription;
    private Subscription velocityValueSubscription;
    private Subscription ductMeasurementSubscription;
    private Subscription rectangularWidthSubscription;
    private Subscription rectangularHeightSubscription;
    private Subscription rectangularHeightValueSubscription;
    private Subscription rectangularSizeSubscription;

    private TextView airFlowTonnageMin;
    private TextView airFlowTonnageMax;
    private TextView tonnageWarning;

    /**
     * airFlowTonnageRange has its limits and decimal setting rewritten by applyAirFlowRange on
     * each unit change; the duct and width ranges are built from a DuctSizer once the calculation
     * type is known.
     */
    private ValueFormatter airFlowTonnageRange;
    private ValueFormatter frictionLossRange;
    private ValueFormatter velocityRange;
    private ValueFormatter ductMeasurementRange;
    private ValueFormatter rectangularWidthRange;

    private EditText ductMeasurementValue;
    private SeekBar ductMeasurementSeekBar;
    private EditText rectangularWidthValue;
    private SeekBar rectangularWidthSeekBar;
    /**
     * Raised while a calculator result moves a seek bar, so the seek-bar subscriptions ignore the
     * programmatic move instead of changing mode and starting another calculation.
     */
    private boolean isUpdatingDuct = false;
    private boolean isUpdatingFriction = false;
    private boolean isUpdatingVelocity = false;


    /**
     * Filled by initPresenters; notifyCalcChanged looks up lastSubmittedMode here, and modes 1 to
     * 3 all have an entry.
     */
    private HashMap<Integer, DuctCalculator> presenterMap;

    /**
     * Reached from airFlowTonnageSubject on a seek-bar move, or called directly by
     * airFlowSeekAction when a typed value leaves the seek bar where it was.
     */
    private Action1<AirFlow> airFlowTonnageValueAction = new Action1<AirFlow>() {
        @Override
        public void call(AirFlow airFlow) {
            String text = airFlow.getText();
            String updatedText = airFlowTonnageRange.display(text);

            // When the user presses Done, isUpdatingAirFlow is set and the typed value goes to the
            // seek bar. The seek bar then fires back into this action (or, already at that position,
            // airFlowSeekAction calls it), and the flag stops the typed text being overwritten by
            // the text derived from the seek position. The flag is
            // cleared on that first pass, so later seek drags update the text again.
            if (!isUpdatingAirFlow) {
                airFlowTonnageValue.setText(updatedText);
            } else {
                isUpdatingAirFlow = false;
            }

            // The tonnage warning is refreshed only when tonnage is the active unit.
            if (isTonnageUnit) {

                showTonnageWarning(airFlow);
            }

            // Change source 1 marks air flow as the changed input; the other actions pass 0 for
            // duct size, 2 for friction loss and 3 for velocity.
            notifyCalcChanged(1);
        }
    };

    /**
     * Formats the AirFlow value with TonnageFormatter, places it into the tonnage_warning string
     * and renders that string as HTML.
     */
    private void showTonnageWarning(AirFlow airFlow) {

        String tonnageNumber = TonnageFormatter.format(airFlow.getValue());

        String messageText = getActivity().getResources().getString(R.string.tonnage_warning, tonnageNumber);
        Spanned htmlMessage;

        // From Android N on, the overload with a flags argument is used; older versions only offer
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlMessage = Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlMessage = Html.fromHtml(messageText);
        }

        tonnageWarning.setText(htmlMessage);
    }

    /**
     * Handles a typed air-flow value: converts it to a seek position and moves the bar, and the
     * bar's own listener then calls the value action.
     */
    private Action1<AirFlow> airFlowSeekAction = new Action1<AirFlow>() {
        @Override
        public void call(AirFlow airFlow) {
            int progress = airFlow.getProgress();
            int before = airFlowTonnageSeekBar.getProgress();
            airFlowTonnageSeekBar.setProgress(progress);
            // A seek bar already at that position reports no change, so the typed value is
            // passed on here instead.
            if (airFlowTonnageSeekBar.getProgress() == before) {
                airFlowTonnageValueAction.call(airFlow);
            }
        }
    };

    /**
     * Shows the friction value in the range's display format, unless a typed value is waiting, and
     * then recalculates with change source 2.
     */
    private Action1<Tolerance> frictionLossValueAction = new Action1<Tolerance>() {
        @Override
        public void call(Tolerance frictionLoss) {
            String text = frictionLoss.format();
            String displayText = frictionLossRange.display(text);

            if (!isUpdatingFrictionValue) {
                frictionLossValue.setText(displayText);
            } else {
                isUpdatingFrictionValue = false;
            }
            notifyCalcChanged(2);
        }
    };

    /**
     * Tolerance.parse turns the typed friction value into a seek position; the same fallback
     * applies as for air flow when the bar does not move.
     */
    private Action1<Tolerance> frictionLossSeekAction = new Action1<Tolerance>() {
        @Override
        public void call(Tolerance frictionLoss) {
            int value = frictionLoss.parse();
            int before = frictionLossSeekBar.getProgress();
            frictionLossSeekBar.setProgress(value);
            if (frictionLossSeekBar.getProgress() == before) {
                frictionLossValueAction.call(frictionLoss);
            }
        }
    };


    /**
     * Writes the sizer's label into the duct measurement field and recalculates with change source
     * 0.
     */
    private Action1<DuctSizer> ductMeasurementAction = new Action1<DuctSizer>() {
        @Override
        public void call(DuctSizer sizer) {
            String text = sizer.getLabel();
            if (!isUpdatingDuctMeasurement) {
                ductMeasurementValue.setText(text);
            } else {
                isUpdatingDuctMeasurement = false;
            }

            notifyCalcChanged(0);
        }
    };

    /**
     * Maps the typed duct size to a seek index through getIndexFromText, which needs the Context,
     * before moving the bar.
     */
    private Action1<DuctSizer> ductMeasurementSeekAction = new Action1<DuctSizer>() {
        @Override
        public void call(DuctSizer sizer) {
            int index = sizer.getIndexFromText(context);
            int before = ductMeasurementSeekBar.getProgress();
            ductMeasurementSeekBar.setProgress(index);
            if (ductMeasurementSeekBar.getProgress() == before) {
                ductMeasurementAction.call(sizer);
            }
        }
    };

    /**
     * Despite its name, this action fills the rectangular width field from the width seek bar, and
     * it shares change source 0 with the duct measurement.
     */
    private Action1<DuctSizer> rectangularHeightAction = new Action1<DuctSizer>() {
        @Override
        public void call(DuctSizer sizer) {
            String text = sizer.getLabel();
            if (!isUpdatingRectangularWidth) {
                rectangularWidthValue.setText(text);
            } else {
                isUpdatingRectangularWidth = false;
            }

            notifyCalcChanged(0);
        }
    };

    /**
     * Moves the width seek bar to the typed width's index, or calls rectangularHeightAction
     * directly when the index equals the current position.
     */
    private Action1<DuctSizer> rectangularHeightSeekAction = new Action1<DuctSizer>() {
        @Override
        public void call(DuctSizer sizer) {
            int index = sizer.getIndexFromText(context);
            int before = rectangularWidthSeekBar.getProgress();
            rectangularWidthSeekBar.setProgress(index);
            if (rectangularWidthSeekBar.getProgress() == before) {
                rectangularHeightAction.call(sizer);
            }
        }
    };

    /**
     * Shows velocity as the text from toFpm in the range's display format, then recalculates with
     * change source 3.
     */
    private Action1<Velocity> velocityAction = new Action1<Velocity>() {
        @Override
        public void call(Velocity velocity) {
            String text = velocity.toFpm();
            String displayText = velocityRange.display(text);

            if (!isUpdatingVelocityValue) {
                velocityValue.setText(displayText);
            } else {
                isUpdatingVelocityValue = false;
            }

            notifyCalcChanged(3);
        }
    };

    /**
     * Velocity.toCode gives the seek position; when the bar is already there, velocityAction is
     * called directly, because the bar reports no change.
     */
    private Action1<Velocity> velocitySeekAction = new Action1<Velocity>() {
        @Override
        public void call(Velocity velocity) {
            int velocityCode = velocity.toCode();
            int before = velocitySeekBar.getProgress();
            velocitySeekBar.setProgress(velocityCode);
            if (velocitySeekBar.getProgress() == before) {
                velocityAction.call(velocity);
            }
        }
    };
    /**
     * Declared after the actions that use it; this works because their call bodies read the field
     * only when they run.
     */
    private SeekBar velocitySeekBar;

    /**
     * Fired by the spinner adapter's selectionSubject in the existing variant, and redraws the
     * sizes to the left and right of the chosen middle size.
     */
    private Action1<DuctValues> sizeSelectAction = new Action1<DuctValues>() {
        @Override
        public void call(DuctValues state) {
            showRectangularLeftSize(state);
            showRectangularRightSize(state);
        }
    };

    /**
     * Loads the stored model here, before onCreateView, so restoreUnitState and restoreSavedState
     * can use it; sessionId must already be set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.prefs = AppServiceLocator.getInstance().getSessionManager();
        this.savedState = this.prefs.getStoredModel(context, sessionId);
    }

    /**
     * The order matters. Views are found first; the unit state is restored before the inputs are
     * set up so the seek ranges and default text follow the saved unit; saved values go in last so
     * they override those defaults. Seek moves made here reach the subjects before onResume
     * subscribes, and a PublishSubject hands items only to current subscribers, so no action runs
     * yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        findViews();

        initSubjects();

        restoreUnitState();

        setupDuctSizeInputs();
        setupAirFlowInputs();
        setupFrictionInputs();
        setupVelocityInputs();

        applyHeaderVisibility();
        setupResultViews();
        setupLocks();

        initPresenters();

        restoreSavedState();
        return rootView;
    }

    /**
     * Each calculator's next points back to this fragment, so its results arrive through the
     * DuctListener callbacks below.
     */
    void initPresenters() {
        presenterMap = new HashMap<>();

        AirFlowCalc airFlowCalc = new AirFlowCalc();
        airFlowCalc.next = this;
        presenterMap.put(MODE_AIR_FLOW, airFlowCalc);

        RoundDuctCalc roundCalc = new RoundDuctCalc();
        roundCalc.next = this;
        presenterMap.put(MODE_FRICTION_LOSS, roundCalc);

        RectDuctCalc rectCalc = new RectDuctCalc();
        rectCalc.next = this;
        presenterMap.put(MODE_VELOCITY, rectCalc);
    }

    /**
     * Besides looking up views, this creates the formatters for air flow, friction loss and
     * velocity; friction loss is fixed at four decimals both ways.
     */
    void findViews() {
        ductContentView = (TextView) rootView.findViewById(R.id.flexible_duct_content);

        airFlowView = (TextView) rootView.findViewById(R.id.tv_air_flow);
        tonnageView = (TextView) rootView.findViewById(R.id.tv_tonnage);
        unitOfMeasureView = (TextView) rootView.findViewById(R.id.tv_air_unit_of_measure);
        airFlowTonnageSeekBar = (SeekBar) rootView.findViewById(R.id.sb_air_flow_tonnage_seek_bar);
        airFlowTonnageValue = (EditText) rootView.findViewById(R.id.air_flow_tonnage_value);
        airFlowTonnageRange = new ValueFormatter(true, true, false, 10_000, 30);
        airFlowTonnageMin = (TextView) rootView.findViewById(R.id.air_flow_tonnage_min);
        airFlowTonnageMax = (TextView) rootView.findViewById(R.id.air_flow_tonnage_max);

        frictionLossValue = (EditText) rootView.findViewById(R.id.et_friction_loss_value);
        frictionLossRange = new ValueFormatter(false, true, true, 1.0f, 0.01f);
        frictionLossRange.maxDecimals = 4;
        frictionLossRange.minDecimals = 4;
        frictionLossSeekBar = (SeekBar) rootView.findViewById(R.id.sb_friction_loss_seek_bar);

        ductMeasurementValue = (EditText) rootView.findViewById(R.id.et_duct_measurement_value);

        ductMeasurementSeekBar = (SeekBar) rootView.findViewById(R.id.sb_duct_measurement_seek_bar);

        velocityValue = (EditText) rootView.findViewById(R.id.et_velocity_value);
        velocityRange = new ValueFormatter(true, true, false, 3000, 300);
        velocitySeekBar = (SeekBar) rootView.findViewById(R.id.sb_velocity_seek_bar);
        tonnageWarning = (TextView) rootView.findViewById(R.id.tonnage_warning);

        velocityLock = (CustomImageView) rootView.findViewById(R.id.velocity_lock);
        frictionLossLock = (CustomImageView) rootView.findViewById(R.id.friction_loss_lock);
        airQuantityTonnageLock = (CustomImageView) rootView.findViewById(R.id.air_quantity_tonnage_lock);
    }

    /**
     * The sizer gets this fragment as its MetricSource, so setupCalcTypeLabels must have set
     * isFlexibleDuct before this runs, as setupDuctSizeInputs ensures.
     */
    private void initDuctMeasurementRange() {
        DuctSizer sizer = new DuctSizer();
        sizer.metric = this;

        int maxSize = sizer.getMaxLimit();
        float minValue = sizer.getMinimumSize();
        ductMeasurementRange = new ValueFormatter(false, false, false, maxSize, minValue);
    }

    private void initRectangularWidthRange() {
        DuctSizer sizer = new DuctSizer();
        sizer.metric = this;

        int maxSize = sizer.getMaxLimit();
        float minValue = sizer.getMinimumSize();
        rectangularWidthRange = new ValueFormatter(false, false, false, maxSize, minValue);
    }

    /**
     * The velocity and friction locks start on their default image. The air flow lock is set up
     * only for a new duct and starts showing its active image, matching the air flow mode chosen
     * in onResume.
     */
    private void setupLocks() {
        setupLockImage(velocityLock, MODE_VELOCITY, R.drawable.calculator,
                R.drawable.calculator_deactive, R.drawable.calculator, false);
        setupLockImage(frictionLossLock, MODE_FRICTION_LOSS, R.drawable.calculator,
                R.drawable.calculator_deactive, R.drawable.calculator, false);

        if (!isExisting) {
            setupLockImage(airQuantityTonnageLock, MODE_AIR_FLOW, R.drawable.calculator_deactive,
                    R.drawable.calculator_deactive, R.drawable.calculator, true);
        }
    }

    /**
     * The image view keeps the mode it stands for in activeState, along with the images for its
     * active and inactive states.
     */
    private void setupLockImage(CustomImageView img, int targetMode, int defaultId,
                                int activeId, int deactiveId, boolean isActive) {
        img.setImageResource(defaultId);
        img.activeState = targetMode;
        img.setResourceImageActive(activeId);
        img.setResourceImageDeactive(deactiveId);
        img.setShowingActiveImage(isActive);
    }


    /**
     * Existing ducts hide the header options, and new ducts hide the duct size result header.
     */
    private void applyHeaderVisibility() {
        if (isExisting) {
            LinearLayout options = (LinearLayout) rootView.findViewById(R.id.header_options);
            options.setVisibility(View.GONE);
        } else {
            LinearLayout results = (LinearLayout) rootView.findViewById(R.id.header_duct_size_result);
            results.setVisibility(View.GONE);
        }
    }

    /**
     * In the existing variant the duct measurement views are still looked up but hidden, and none
     * of their listeners or subscriptions are set up.
     */
    private void setupDuctSizeInputs() {
        if (!isExisting) {
            setupCalcTypeLabels();

            initDuctMeasurementRange();

            setupDuctMeasurementSeekBar();
            bindDuctMeasurementSeekBar();

            setupDuctMeasurementText();
            setupDuctMeasurementListeners();
        } else {

            LinearLayout layout  = (LinearLayout) (rootView.findViewById(R.id.duct_measurement_container));
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Only rectangular ducts (calcType 2) reach this; it makes the width row visible and wires it
     * the same way as the duct measurement row.
     */
    private void showRectangularWidthInputs() {
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.rectangular_duct_width_container);
        container.setVisibility(View.VISIBLE);

        initRectangularWidthViews();

        initRectangularWidthRange();
        setupRectangularWidthSeekBar();
        bindRectangularWidthSeekBar();
        setupRectangularWidthText();
        setupRectangularWidthListeners();
    }

    private void initRectangularWidthViews() {
        rectangularWidthValue = (EditText) rootView.findViewById(R.id.et_rectangular_duct_width_value);

        rectangularWidthSeekBar = (SeekBar) rootView.findViewById(R.id.sb_rectangular_duct_width_seek_bar);
        TextView widthLabel = (TextView) rootView.findViewById(R.id.rectangular_duct_width_content);
        widthLabel.setText(getResources().getString(R.string.rectangular_duct_width));
    }

    /**
     * Each of these setup groups configures the seek bar range, binds the seek bar's changes, sets
     * the default text and then attaches the edit-text listeners.
     */
    private void setupAirFlowInputs() {
        setupAirFlowSeekBar();
        bindAirFlowSeekBar();
        setupAirFlowValueText();
        setupAirFlowValueListeners();
    }

    private void setupFrictionInputs() {
        setupFrictionSeekBar();
        bindFrictionSeekBar();
        setupFrictionText();
        setupFrictionValueListeners();
    }

    private void setupVelocityInputs() {
        setupVelocitySeekBar();
        bindVelocitySeekBar();
        setupVelocityText();
        setupVelocityListeners();
    }

    /**
     * The existing variant needs the flex, round steel and spinner result views found, because the
     * callbacks, buildCurrentState and buildDuctState read them; the new variant only hides the
     * result containers.
     */
    private void setupResultViews() {
        if (!isExisting) {
            hideResultsNew();
        } else {
            initFlexDiameterView();
            initRoundSteelDiameterView();
            initRectangularSizeSpinner();
        }
    }

    private void initFlexDiameterView() {
        flexDiameterView = (TextView) rootView.findViewById(R.id.flex_duct_diameter);
        Typeface regularTypeface = RobotoTypefaces.getRegular(context);
        flexDiameterView.setTypeface(regularTypeface);

    }

    private void initRoundSteelDiameterView() {
        roundSteelDiameterView = (TextView) rootView.findViewById(R.id.round_steel_diameter);
        Typeface regularTypeface = RobotoTypefaces.getRegular(context);
        roundSteelDiameterView.setTypeface(regularTypeface);
    }

    @Override
    public boolean isSizeSelectionChanged() {
        return sizeSelectionChanged;
    }

    @Override
    public void setSizeSelectionChanged(boolean sizeSelectionChanged) {
        this.sizeSelectionChanged = sizeSelectionChanged;
    }

    /**
     * With no stored pair yet, the pair is built from the current inputs at position 6, the
     * spinner's initial selection in initRectangularSizeSpinner.
     */
    @Override
    public Pair<Integer, DuctValues> getSelectedSizePair() {
        if (selectedSize == null) {
            DuctValues currentState = buildCurrentState();
            selectedSize = new Pair<>(6, currentState);
        }
        return selectedSize;
    }

    @Override
    public void setSelectedSizePair(Pair<Integer, DuctValues> sizePair) {
        this.selectedSize = sizePair;
    }

    @Override
    public String getPairRectangularSizeText() {
        return savedRectangularSize;
    }

    @Override
    public void clearSavedRectangularSize() {
        this.savedRectangularSize = null;
    }

    /**
     * The adapter receives this fragment as its DuctPicker. Its labels come from
     * DuctSizer.getLabels, and position 6 is selected at the start.
     */
    private void initRectangularSizeSpinner() {
        Typeface regularTypeface = RobotoTypefaces.getRegular(context);

        leftRectangularSizeView = (TextView) rootView.findViewById(R.id.left_rectangular_size);
        leftRectangularSizeView.setTypeface(regularTypeface);

        rightRectangularSizeView = (TextView) rootView.findViewById(R.id.right_rectangular_size);
        rightRectangularSizeView.setTypeface(regularTypeface);

        rectangularSizeSpinner = (Spinner) rootView.findViewById(R.id.rectangular_size_spinner);
        setupSpinnerListener();

        ArrayList<String> labels = new DuctSizer().getLabels();
        ItemSpinnerAdapter itemSpinnerAdapter = new ItemSpinnerAdapter(getActivity(), labels, R.color.contractor_text_accent,
                R.color.contractor_text_accent, Gravity.CENTER,this,true);

        rectangularSizeSpinner.setAdapter(itemSpinnerAdapter);
        rectangularSizeSpinner.setSelection(6);
    }


    /**
     * Any selection, including one made in code, only sets sizeSelectionChanged; the sizes shown
     * beside it are redrawn through sizeSelectAction.
     */
    private void setupSpinnerListener() {
        rectangularSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {
                sizeSelectionChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) { }
        });
    }

    /**
     * For case 0, isFlexibleDuct is set before initDuctMeasurementRange runs, so every DuctSizer
     * that uses this fragment as MetricSource sees the flexible-duct setting. Case 2 also builds
     * the width inputs, and the default shows the flexible label without setting the flag.
     */
    private void setupCalcTypeLabels() {

        switch (calcType) {
            case 0:
                ductContentView.setText(getResources().getString(R.string.flexible_duct));
                isFlexibleDuct = true;

                setFlexibleDiameterMax(getActivity().getResources().getString(R.string.duct_size_max_value_for_flex));

                break;
            case 1:
                ductContentView.setText(getResources().getString(R.string.round_duct));
                break;
            case 2:
                ductContentView.setText(getResources().getString(R.string.rectangular_duct));
                showRectangularWidthInputs();


                break;
            default:
                ductContentView.setText(getResources().getString(R.string.flexible_duct));
                break;
        }
    }

    public void setFlexibleDiameterMax(String maxSizeText) {
        TextView tv = (TextView) rootView.findViewById(R.id.flexible_duct_diameter_max);
        tv.setText(maxSizeText);
    }


    /**
     * Returns the flexible-duct flag as the MetricSource answer, so sizers given this fragment
     * switch on the duct type.
     */
    @Override
    public boolean isMetric() {
        return isFlexibleDuct;
    }

    /**
     * Tonnage uses positions 0 to 10 starting at 2, and CFM uses 0 to 320 starting at 97.
     */
    private void setupAirFlowSeekBar() {
        if (isTonnageUnit) {
            airFlowTonnageSeekBar.setProgress(2);
            airFlowTonnageSeekBar.setMax(10);
        } else {
            airFlowTonnageSeekBar.setMax(320);
            airFlowTonnageSeekBar.setProgress(97);
        }
        maxSeekValue = isAirFlowUnit ? 30 : 1.5f;
    }

    /**
     * Called after a unit change: the field's current text is parsed with the parser for the
     * now-active unit, and the seek bar is moved to that value's position. In tonnage the max is
     * set after the progress, so a position above 10 is cut back to 10 when the max shrinks.
     */
    private void updateAirFlowTonnageFromValue() {
        maxSeekValue = isAirFlowUnit ? 30 : 1.5f;

        // Use actual value instead of the seekbar
        final String normalizedValue = airFlowTonnageRange.normalize(airFlowTonnageValue.getText().toString());
        AirFlow airFlow = new AirFlow();
        airFlow.listener = DuctCalculatorFragment.this;
        if (isTonnageUnit) {

            float value = airFlow.parseTonnage(normalizedValue);
            AirFlow tempAirFlow = new AirFlow(value);
            tempAirFlow.listener = DuctCalculatorFragment.this;
            int code = tempAirFlow.getProgress();
            airFlowTonnageSeekBar.setProgress(code);
            airFlowTonnageSeekBar.setMax(10);
        } else {
            airFlowTonnageSeekBar.setMax(320);
            float value = airFlow.parseAirFlow(normalizedValue);
            AirFlow tempAirFlow = new AirFlow(value);
            tempAirFlow.listener = DuctCalculatorFragment.this;
            int progress = tempAirFlow.getProgress();
            airFlowTonnageSeekBar.setProgress(progress);
        }
    }


    /**
     * RxSeekBar.changes emits the current progress on subscribe, and skip(1) drops it. Moves made
     * by applyAirFlow are ignored through isUpdatingDuct, and only the new-duct variant switches
     * to air flow mode on a drag.
     */
    private void bindAirFlowSeekBar() {

        RxSeekBar.changes(airFlowTonnageSeekBar).skip(1)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer position) {
                        if (!isUpdatingDuct) {
                            if (!isExisting) {
                                lockSubject.onNext(MODE_AIR_FLOW);
                                lastSubmittedMode = MODE_AIR_FLOW;
                            }
                            AirFlow airFlow = new AirFlow(position);
                            airFlow.listener = DuctCalculatorFragment.this;
                            airFlowTonnageSubject.onNext(airFlow);
                        }
                    }
                });
    }


    private void bindAirFlowLabel() {
        airFlowLabelSubscription = subscribeUnitToggle(airFlowView);
    }

    private void bindTonnageLabel() {
        tonnageLabelSubscription = subscribeUnitToggle(tonnageView);
    }

    /**
     * Both unit labels share this handler, so clicking either one switches units.
     * applyAirFlowRange runs before the flags flip, so it sets the limits of the unit being
     * switched to. The current seek position is then republished so the text is rewritten in the
     * new unit and a recalculation starts.
     */
    private Subscription subscribeUnitToggle(final TextView view) {
        return RxView.clicks(view).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                applyAirFlowRange();
                toggleAirFlowUnit();
                toggleTonnageUnit();
                updateRangeLabels();

                updateAirFlowTonnageFromValue();

                int seekProgress = airFlowTonnageSeekBar.getProgress();
                AirFlow airFlow = new AirFlow(seekProgress);
                airFlow.listener = DuctCalculatorFragment.this;
                airFlowTonnageSubject.onNext(airFlow);
            }
        });
    }

    /**
     * The range labels are fixed strings for each unit rather than values read from
     * airFlowTonnageRange.
     */
    private void updateRangeLabels() {
        String minValue = "30";
        String maxValue = "10,000";
        if (!isAirFlowUnit) {
            minValue = "1.5";
            maxValue = "10.0";
        }

        airFlowTonnageMin.setText(minValue);
        airFlowTonnageMax.setText(maxValue);
    }

    /**
     * setUnitSelected receives the flag before it flips. Switching to CFM limits the keyboard to
     * unsigned digits without a decimal point and hides the tonnage warning container.
     */
    private void toggleAirFlowUnit() {
        String valueOfMeasure = getActivity().getString(R.string.air_flow_unit);

        setUnitSelected(airFlowView, isAirFlowUnit, valueOfMeasure);
        isAirFlowUnit = !isAirFlowUnit;

        if (isAirFlowUnit) {
            airFlowTonnageValue.setKeyListener(DigitsKeyListener.getInstance(false, false));

            LinearLayout tonnageWarning = (LinearLayout) rootView.findViewById(R.id.tonnage_warning_container);
            tonnageWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors toggleAirFlowUnit: becoming the active unit allows a decimal point and shows the
     * warning container.
     */
    private void toggleTonnageUnit() {
        String valueOfMeasure = getActivity().getString(R.string.tonnage_unit);
        setUnitSelected(tonnageView, isTonnageUnit, valueOfMeasure);
        isTonnageUnit = !isTonnageUnit;

        if (isTonnageUnit) {
            airFlowTonnageValue.setKeyListener(DigitsKeyListener.getInstance(false,true));

            LinearLayout tonnageWarning = (LinearLayout) rootView.findViewById(R.id.tonnage_warning_container);
            tonnageWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads isTonnageUnit before it flips: while tonnage is on, it installs the CFM limits 30 to
     * 10,000 with whole numbers; otherwise it installs the tonnage limits 1.5 to 10 with decimals.
     */
    private void applyAirFlowRange() {
        if (isTonnageUnit) {
            airFlowTonnageRange.minValue = 30;
            airFlowTonnageRange.maxValue = 10_000;
            airFlowTonnageRange.decimalAllowed = false;
        } else {
            airFlowTonnageRange.minValue = 1.5f;
            airFlowTonnageRange.maxValue = 10;
            airFlowTonnageRange.decimalAllowed = true;
        }
    }

    /**
     * checkUnitUsed is the unit's state before the toggle, so false means this unit is becoming
     * active: it gets the filled accent background and its name goes into the unit label. An
     * active unit becoming inactive gets the outlined border instead.
     */
    private void setUnitSelected(TextView control, boolean checkUnitUsed, String value) {
        int txtColor = 0;

        if (!checkUnitUsed) {

            txtColor = getActivity().getResources().getColor(R.color.white);
            control.setBackgroundColor(getActivity().getResources().getColor(R.color.contractor_color_accent));

            unitOfMeasureView.setText(value);
        } else {

            txtColor = getActivity().getResources().getColor(R.color.contractor_color_accent);
            control.setBackground(AppUtils.getDrawableCompat(getActivity(), R.drawable.border_box_accent));
        }

        control.setTextColor(txtColor);
    }

    /**
     * Runs after restoreUnitState, so the default is 1000 for CFM or 2.5 for tonnage, and
     * restoreSavedState may replace it later.
     */
    private void setupAirFlowValueText() {
        String value = "1000";

        if (!isAirFlowUnit) {
            value = "2.5";
        }

        airFlowTonnageValue.setText(value);
    }

    /**
     * Giving focus to the main container takes it away from the edit text, which fires that
     * field's focus listener to reformat the text; then the soft keyboard is hidden.
     */
    private void hideKeyboard() {
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.duct_calculator_main_container);
        parent.setFocusable(true);
        parent.setFocusableInTouchMode(true);
        parent.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * On Done, the normalized text becomes an AirFlow; the keyboard is hidden first, then the
     * guard flag is raised and the value published. Returning false lets the IME's default Done
     * handling run as well.
     */
    private void setupAirFlowValueListeners() {
        airFlowTonnageValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String normalizedValue = airFlowTonnageRange.normalize(airFlowTonnageValue.getText().toString());
                    AirFlow airFlow = new AirFlow(normalizedValue);
                    airFlow.listener = DuctCalculatorFragment.this;

                    hideKeyboard();
                    isUpdatingAirFlow = true;
                    airFlowTonnageValueSubject.onNext(airFlow);
                }
                return false;
            }
        });

        // Only the new-duct variant switches to air flow mode on focus. Focus gains show the
        // normalized, editable text and focus losses show the formatted display text.
        airFlowTonnageValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!isExisting) {
                    setModeIfFocused(MODE_AIR_FLOW, hasFocus);
                }

                String text = airFlowTonnageRange.normalize(airFlowTonnageValue.getText().toString());
                String displayText = text;

                if (!hasFocus) {
                    displayText = airFlowTonnageRange.formatDisplay(text);
                }

                airFlowTonnageValue.setText(displayText);
            }
        });
    }

    private void setModeIfFocused(int mode, boolean hasFocus) {
        if (hasFocus) {
            setMode(mode);
        }
    }

    /**
     * Publishes the mode to lockSubject's subscribers, including the lock views once
     * subscribeLocks has run, and records it for notifyCalcChanged.
     */
    private void setMode(int mode) {
        lockSubject.onNext(mode);
        lastSubmittedMode = mode;
    }

    /**
     * Friction loss uses positions 0 to 99 and starts at 9.
     */
    private void setupFrictionSeekBar() {
        frictionLossSeekBar.setMax(99);
        frictionLossSeekBar.setProgress(9);
    }

    /**
     * Unlike the air flow bar, a friction drag switches the mode in both variants; programmatic
     * moves from applyFriction are skipped through isUpdatingFriction.
     */
    private void bindFrictionSeekBar() {
        RxSeekBar.changes(frictionLossSeekBar).skip(1)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer position) {
                        if (!isUpdatingFriction) {
                            setMode(MODE_FRICTION_LOSS);

                            Tolerance frictionLoss = new Tolerance(position);
                            frictionLossSubject.onNext(frictionLoss);
                        }
                    }
                });
    }

    /**
     * In the existing variant the air flow lock is hidden, and the air flow field takes the duct
     * measurement field's end margin.
     */
    private void setupFrictionText() {
        String value = String.valueOf(0.1f);
        frictionLossValue.setText(value);

        if (isExisting) {
            airQuantityTonnageLock.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams emParams = (ConstraintLayout.LayoutParams) ductMeasurementValue.getLayoutParams();
            ConstraintLayout.LayoutParams amParams = (ConstraintLayout.LayoutParams) airFlowTonnageValue.getLayoutParams();
            amParams.setMarginEnd(emParams.getMarginEnd());
            airFlowTonnageValue.setLayoutParams(amParams);
        }
    }

    /**
     * On Done, the normalized friction text becomes a Tolerance and goes to
     * frictionLossSeekAction. On focus the mode becomes friction loss, and the text switches
     * between normalized and display form.
     */
    private void setupFrictionValueListeners() {
        frictionLossValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String textValue = frictionLossValue.getText().toString();
                    String text = frictionLossRange.normalize(textValue);

                    Tolerance tolerance = new Tolerance(text);

                    hideKeyboard();
                    isUpdatingFrictionValue = true;
                    frictionLossValueSubject.onNext(tolerance);
                }
                return false;
            }
        });

        frictionLossValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setModeIfFocused(MODE_FRICTION_LOSS, hasFocus);

                String text;
                if (hasFocus) {
                    text = frictionLossRange.normalize(frictionLossValue.getText().toString());
                } else {
                    text = frictionLossRange.formatDisplay(frictionLossValue.getText().toString());
                }

                frictionLossValue.setText(text);
            }
        });
    }


    /**
     * The range and the starting position both come from a sizer built with this fragment as its
     * metric source.
     */
    private void setupDuctMeasurementSeekBar() {
        DuctSizer sizer = new DuctSizer(this);

        ductMeasurementSeekBar.setMax(sizer.getMaxSize());
        ductMeasurementSeekBar.setProgress(sizer.getMinSize());
    }

    /**
     * No guard flag or mode change applies here, so every move, programmatic ones included,
     * publishes a new sizer and recalculates.
     */
    private void bindDuctMeasurementSeekBar() {
        RxSeekBar.changes(ductMeasurementSeekBar).skip(1)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer position) {
                        DuctSizer sizer = new DuctSizer(position);
                        sizer.metric = DuctCalculatorFragment.this;
                        ductMeasurementSubject.onNext(sizer);
                    }
                });
    }

    /**
     * The field starts with the sizer's max-size text.
     */
    private void setupDuctMeasurementText() {
        DuctSizer sizer = new DuctSizer(this);
        String maxSize = sizer.getMaxSizeText();

        ductMeasurementValue.setText(String.valueOf(maxSize));
    }

    /**
     * The Done value goes into rectangularWidthSubject, which subscribeAll routes to
     * ductMeasurementSeekAction on the main thread. Only a lost focus reformats the text through
     * ductMeasurementRange.
     */
    private void setupDuctMeasurementListeners() {
        ductMeasurementValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = ductMeasurementValue.getText().toString();
                    DuctSizer sizer = new DuctSizer(text);
                    sizer.metric = DuctCalculatorFragment.this;
                    hideKeyboard();

                    isUpdatingDuctMeasurement = true;
                    rectangularWidthSubject.onNext(sizer);
                }
                return false;
            }
        });

        ductMeasurementValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String text = ductMeasurementValue.getText().toString();
                    String normalizedText = ductMeasurementRange.formatDisplay(text);
                    ductMeasurementValue.setText(normalizedText);
                }
            }
        });
    }

    /**
     * Same range and starting position as the duct measurement bar, again from a sizer built with
     * this fragment as its metric source.
     */
    private void setupRectangularWidthSeekBar() {
        DuctSizer sizer = new DuctSizer(this);

        rectangularWidthSeekBar.setMax(sizer.getMaxSize());
        rectangularWidthSeekBar.setProgress(sizer.getMinSize());
    }

    /**
     * Width moves publish to rectangularHeightSubject, which rectangularHeightAction consumes to
     * rewrite the width text.
     */
    private void bindRectangularWidthSeekBar() {
        RxSeekBar.changes(rectangularWidthSeekBar).skip(1)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer position) {
                        DuctSizer sizer = new DuctSizer(position);
                        sizer.metric = DuctCalculatorFragment.this;
                        rectangularHeightSubject.onNext(sizer);
                    }
                });
    }

    private void setupRectangularWidthText() {
        DuctSizer sizer = new DuctSizer(this);
        String maxSize = sizer.getMaxSizeText();

        rectangularWidthValue.setText(String.valueOf(maxSize));
    }

    /**
     * The width Done value goes through rectangularHeightValueSubject to
     * rectangularHeightSeekAction, guarded by isUpdatingRectangularWidth.
     */
    private void setupRectangularWidthListeners() {
        rectangularWidthValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = rectangularWidthValue.getText().toString();
                    DuctSizer sizer = new DuctSizer(text);
                    sizer.metric = DuctCalculatorFragment.this;
                    hideKeyboard();

                    isUpdatingRectangularWidth = true;
                    rectangularHeightValueSubject.onNext(sizer);
                }
                return false;
            }
        });

        rectangularWidthValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String text = rectangularWidthValue.getText().toString();
                    String normalizedText = rectangularWidthRange.formatDisplay(text);
                    rectangularWidthValue.setText(normalizedText);
                }
            }
        });
    }

    /**
     * Velocity uses positions 0 to 341 and starts at 60, while the text starts at 600 in
     * setupVelocityText.
     */
    private void setupVelocitySeekBar() {
        velocitySeekBar.setMax(341);
        velocitySeekBar.setProgress(60);

    }

    /**
     * The subscription reads the bar's progress rather than the emitted position; moves from
     * applyVelocity are skipped through isUpdatingVelocity, and a drag switches to velocity mode
     * in both variants.
     */
    private void bindVelocitySeekBar() {

        RxSeekBar.changes(velocitySeekBar)
                .skip(1)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer position) {
                        if (!isUpdatingVelocity) {
                            lockSubject.onNext(MODE_VELOCITY);
                            lastSubmittedMode = MODE_VELOCITY;

                            int progress = velocitySeekBar.getProgress();
                            Velocity velocity = new Velocity(progress);
                            velocitySubject.onNext(velocity);
                        }
                    }
                });
    }

    private void setupVelocityText() {
        velocityValue.setText("600");
    }

    /**
     * Same Done and focus handling as friction loss: normalized text becomes a Velocity for
     * velocitySeekAction, and focus switches to velocity mode.
     */
    private void setupVelocityListeners() {
        velocityValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String normalizedValue = velocityRange.normalize(velocityValue.getText().toString());
                    Velocity velocity = new Velocity(normalizedValue);

                    hideKeyboard();
                    isUpdatingVelocityValue = true;
                    velocityValueSubject.onNext(velocity);
                }
                return false;
            }
        });

        velocityValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setModeIfFocused(MODE_VELOCITY, hasFocus);

                String text;
                if (hasFocus) {
                    text = velocityRange.normalize(velocityValue.getText().toString());
                } else {
                    text = velocityRange.formatDisplay(velocityValue.getText().toString());
                }

                velocityValue.setText(text);
            }
        });
    }

    // Initializes RxJava Subjects.
    private void initSubjects() {
        airFlowTonnageSubject = PublishSubject.create();
        airFlowTonnageValueSubject = PublishSubject.create();
        frictionLossSubject = PublishSubject.create();
        frictionLossValueSubject = PublishSubject.create();
        rectangularWidthSubject = PublishSubject.create();
        ductMeasurementSubject = PublishSubject.create();

        velocityValueSubject = PublishSubject.create();
        velocitySubject = PublishSubject.create();
        lockSubject = PublishSubject.create();

        // The rectangular subjects are created only for calcType 2 and stay null otherwise, so
        // every later use is behind the same calcType test.
        initRectangularSubjects();

    }

    private void initRectangularSubjects() {

        if (calcType == 2) {
            rectangularHeightValueSubject = PublishSubject.create();
            rectangularHeightSubject = PublishSubject.create();
        }
    }

    /**
     * Example: dragging the friction bar calls setMode(2), then frictionLossValueAction calls this
     * with source 2, and the snapshot goes to RoundDuctCalc. The change source tells the
     * calculator which input moved, while lastSubmittedMode picks the calculator.
     */
    private void notifyCalcChanged(int mode) {
        DuctValues state = buildCurrentState();
        state.changeSource = mode;
        presenterMap.get(lastSubmittedMode).calculate(state);
    }

    /**
     * Each callback writes one result into another input: round size into velocity, velocity into
     * air flow, and rectangular size into friction loss.
     */
    @Override
    public void onRoundSize(DuctValues state) {
        applyVelocity(state);
    }

    @Override
    public void onVelocity(DuctValues state) {
        applyAirFlow(state);
    }

    @Override
    public void onRectSize(DuctValues state) {
        applyFriction(state);
    }

    /**
     * onShortIndex and onSizeIndex write to result views that are found only in the existing
     * variant.
     */
    @Override
    public void onShortIndex(DuctValues state) {
        String text = String.valueOf(state.flexDiameter);
        flexDiameterView.setText(text);
    }

    @Override
    public void onSizeIndex(DuctValues state) {
        String text = String.valueOf(state.roundSteelDiameter);
        roundSteelDiameterView.setText(text);
    }

    /**
     * Finds the spinner position of the middle size and stores it with the state, so the adapter
     * can read it through getSelectedSizePair before the selection is made.
     */
    @Override
    public void onDerivedValue(DuctValues state) {
        DuctSizer sizer = new DuctSizer();
        int position = sizer.indexOfSize(state.rectangularSize.middleSize);
        selectedSize = new Pair<>(position, state);
        rectangularSizeSpinner.setSelection(position);
        // The same position is not redrawn on its own, so the new sizes need a notify.
        ((ItemSpinnerAdapter) rectangularSizeSpinner.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The guard flag keeps the seek-bar subscription from treating the programmatic move as a user
     * drag. In tonnage the value is converted first, and the text is built from the converted
     * value.
     */
    private void applyAirFlow(DuctValues state) {
        isUpdatingDuct = true;

        float airFlowValue;
        if (isAirFlowUnitActive()) {
            airFlowValue = state.airFlow;
        } else {
            airFlowValue = AirFlow.getInstance().convertValue(state.airFlow);
        }

        AirFlow airFlow = new AirFlow(airFlowValue);
        airFlow.listener = this;

        int progress = airFlow.getProgress();
        airFlowTonnageSeekBar.setProgress(progress);
        // In CFM the raw air flow from the state is shown.
        String text = String.valueOf(state.airFlow);

        if (isTonnageUnit) {
            AirFlow tempAirFlow = new AirFlow(progress);
            tempAirFlow.listener = this;
            tempAirFlow.getText();
            showTonnageWarning(tempAirFlow);
            text = String.valueOf(tempAirFlow.formatValue(airFlowValue));
        }

        String displayText = airFlowTonnageRange.display(text);
        airFlowTonnageValue.setText(displayText);
        isUpdatingDuct = false;
    }

    /**
     * Converts the friction value to a seek position through Tolerance.parse, and shows the same
     * string in the range's display format.
     */
    private void applyFriction(DuctValues state) {
        isUpdatingFriction = true;

        String frictionLoss = String.valueOf(state.frictionLoss);
        Tolerance tolerance = new Tolerance(frictionLoss);
        int progress = tolerance.parse();
        frictionLossSeekBar.setProgress(progress);
        String displayText = frictionLossRange.display(frictionLoss);

        frictionLossValue.setText(displayText);
        isUpdatingFriction = false;
    }

    /**
     * Velocity is truncated to a whole number first, so 612.8 becomes "612" for both the seek code
     * and the text.
     */
    private void applyVelocity(DuctValues state) {
        isUpdatingVelocity = true;

        int velocity = (int) state.velocity;
        String text = String.valueOf(velocity);
        Velocity velocityTmp = new Velocity(text);
        int position = velocityTmp.toCode();
        velocitySeekBar.setProgress(position);

        String displayText = velocityRange.display(text);
        velocityValue.setText(displayText);
        isUpdatingVelocity = false;
    }

    private void hideResultsNew() {
        ConstraintLayout container = (ConstraintLayout) rootView.findViewById(R.id.duct_size_result);
        container.setVisibility(View.GONE);

        ConstraintLayout rectangularContainer = (ConstraintLayout) rootView.findViewById(R.id.rectangular_sizes);
        rectangularContainer.setVisibility(View.GONE);
    }

    /**
     * Builds the snapshot from the visible text, so each field must hold text that Float.valueOf
     * accepts after normalizing; otherwise NumberFormatException reaches the calling action.
     */
    private DuctValues buildCurrentState() {
        DuctValues state = new DuctValues();
        if (calcType == 2) {
            // For rectangular ducts the duct measurement field holds the height.
            state.rectangularHeight = Float.valueOf(ductMeasurementValue.getText().toString());
            state.rectangularWidth = Float.valueOf(rectangularWidthValue.getText().toString());
        } else {
            state.ductMeasurement = Float.valueOf(ductMeasurementValue.getText().toString());
        }

        if (isTonnageUnit) {
            AirFlow value = new AirFlow();
            value.listener = this;
            state.airFlow = Float.valueOf(airFlowTonnageRange.normalize(this.airFlowTonnageValue.getText().toString()));

            // In tonnage mode the value is converted to whole CFM.
            state.airFlow = value.toAirFlow(state.airFlow);
        } else {
            state.airFlow = Float.valueOf(airFlowTonnageRange.normalize(this.airFlowTonnageValue.getText().toString()));
        }

        state.frictionLoss = Float.valueOf(frictionLossRange.normalize(this.frictionLossValue.getText().toString()));
        state.velocity = Float.valueOf(velocityRange.normalize(this.velocityValue.getText().toString()));
        state.calcType = this.calcType;
        state.isExisting = isExisting;
        // In the existing variant the diameters are parsed from the result views, and the
        // rectangular width set above is replaced by the parsed spinner selection.
        if (isExisting) {
            state.flexDiameter = DuctSizeFormat.parse(flexDiameterView.getText().toString());
            state.roundSteelDiameter = DuctSizeFormat.parse(roundSteelDiameterView.getText().toString());
            state.rectangularWidth = DuctSizeFormat.parse(rectangularSizeSpinner.getSelectedItem().toString());
        }
        return state;
    }

    /**
     * Both side sizes are formatted as a width and height pair by DuctSizeFormat.
     */
    private void showRectangularLeftSize(DuctValues state) {
        String text = DuctSizeFormat.format(state.rectangularSize.leftWidth,
                state.rectangularSize.leftHeight);
        leftRectangularSizeView.setText(text);
    }

    private void showRectangularRightSize(DuctValues state) {
        String text = DuctSizeFormat.format(state.rectangularSize.rightWidth,
                state.rectangularSize.rightHeight);
        rightRectangularSizeView.setText(text);
    }

    /**
     * Each subject is subscribed to its action here. The Done-value and seek subjects for duct
     * size and velocity are delivered on the main thread through observeOn. Every subscription
     * made here must be released in unsubscribeAll.
     */
    private void subscribeAll() {
        bindAirFlowLabel();
        bindTonnageLabel();

        airFlowTonnageSubscription = airFlowTonnageSubject.subscribe(airFlowTonnageValueAction);
        airFlowTonnageValueSubscription = airFlowTonnageValueSubject.subscribe(airFlowSeekAction);

        frictionLossSubscription = frictionLossSubject.subscribe(frictionLossValueAction);
        frictionLossValueSubscription = frictionLossValueSubject.subscribe(frictionLossSeekAction);

        ductMeasurementSubscription = ductMeasurementSubject.subscribe(ductMeasurementAction);
        rectangularWidthSubscription = rectangularWidthSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ductMeasurementSeekAction);

        velocitySubscription = velocitySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(velocityAction);

        velocityValueSubscription = velocityValueSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(velocitySeekAction);

        subscribeLocks();

        subscribeRectangularInputs();

        subscribeSizeSelection();

    }

    /**
     * The adapter's selectionSubject exists only for the existing variant's spinner.
     */
    private void subscribeSizeSelection() {
        if (isExisting) {
            ItemSpinnerAdapter adapter = (ItemSpinnerAdapter) rectangularSizeSpinner.getAdapter();
            rectangularSizeSubscription = adapter.selectionSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(sizeSelectAction);
        }
    }

    private void subscribeRectangularInputs() {

        if (calcType == 2) {
            rectangularHeightSubscription = rectangularHeightSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rectangularHeightAction);

            rectangularHeightValueSubscription = rectangularHeightValueSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rectangularHeightSeekAction);
        }
    }

    /**
     * The three lock views subscribe to the shared lockSubject, so a mode published by any input
     * reaches all of them.
     */
    private void subscribeLocks() {

        airQuantityTonnageLock.subscribe(lockSubject);
        frictionLossLock.subscribe(lockSubject);
        velocityLock.subscribe(lockSubject);
    }

    /**
     * Subscribes before setting the starting mode, so the lock views receive it; the existing
     * variant starts on friction loss and the new variant on air flow. A popup is then presented
     * with the given text.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscribeAll();

        if (isExisting) {
            setMode(MODE_FRICTION_LOSS);

            AppUtils.presentPopup(getActivity(), "new duct calculator");
        } else {
            setMode(MODE_AIR_FLOW);
            AppUtils.presentPopup(getActivity(), "existing duct calculator");
        }
    }

    /**
     * Unsubscribes before saving; the saved model is read from the views, so it matches the screen
     * at pause time.
     */
    @Override
    public void onPause() {
        super.onPause();
        unsubscribeAll();
        saveState();
    }

    private void saveState() {

        DuctInputs model = buildDuctState();
        prefs.saveStoredModel(context, model, sessionId);
    }

    /**
     * Must stay in step with subscribeAll: calling it before the first onResume would hit
     * subscriptions that are still null.
     */
    private void unsubscribeAll() {
        airFlowLabelSubscription.unsubscribe();
        tonnageLabelSubscription.unsubscribe();
        airFlowTonnageSubscription.unsubscribe();
        airFlowTonnageValueSubscription.unsubscribe();
        frictionLossSubscription.unsubscribe();
        frictionLossValueSubscription.unsubscribe();

        ductMeasurementSubscription.unsubscribe();
        rectangularWidthSubscription.unsubscribe();

        velocitySubscription.unsubscribe();
        velocityValueSubscription.unsubscribe();

        unsubscribeLocks();

        unsubscribeRectangularInputs();

        unsubscribeSizeSelection();
    }

    private void unsubscribeSizeSelection() {
        if (isExisting) {
            rectangularSizeSubscription.unsubscribe();
        }
    }

    private void unsubscribeRectangularInputs() {
        if (calcType == 2) {
            rectangularHeightValueSubscription.unsubscribe();
            rectangularHeightSubscription.unsubscribe();
        }

    }

    private void unsubscribeLocks() {

        airQuantityTonnageLock.unsubscribe();
        frictionLossLock.unsubscribe();
        velocityLock.unsubscribe();

    }

    /**
     * Both the seek position and the normalized text are stored for each input, so
     * restoreSavedState can set both without recalculating. The duct position is stored even when
     * the duct row is hidden.
     */
    public DuctInputs buildDuctState() {
        DuctInputs model = new DuctInputs();

        model.ductDiameterPosition = ductMeasurementSeekBar.getProgress();
        model.ductDiameterValue = ductMeasurementValue.getText().toString();

        if (calcType == 2) {
            model.rectangularWidthPosition = rectangularWidthSeekBar.getProgress();
            model.rectangularWidthValue = rectangularWidthValue.getText().toString();
        }

        model.airflowPosition = airFlowTonnageSeekBar.getProgress();
        model.airflowValue = airFlowTonnageRange.normalize(this.airFlowTonnageValue.getText().toString());

        model.frictionLossPosition = frictionLossSeekBar.getProgress();
        model.frictionLossValue = frictionLossRange.normalize(this.frictionLossValue.getText().toString());

        model.velocityPosition = velocitySeekBar.getProgress();
        model.velocityValue = velocityRange.normalize(this.velocityValue.getText().toString());

        model.isTabUsingAirFlow = isAirFlowUnit;

        if (isExisting) {
            model.flexibleDuctDiameter = flexDiameterView.getText().toString();
            model.roundSteelDuctDiameter = roundSteelDiameterView.getText().toString();

            model.leftRectangularDuctDimensions = leftRectangularSizeView.getText().toString();
            model.middleRectangularDuctDimensions = rectangularSizeSpinner.getSelectedItem().toString();
            model.middleRectangularDuctDimensionsSpinnerPosition = rectangularSizeSpinner.getSelectedItemPosition();
            model.rightRectangularDuctDimensions = rightRectangularSizeView.getText().toString();
        }


        return model;
    }

    /**
     * Runs before the inputs are set up, so the air flow seek range and default text follow the
     * saved unit.
     */
    private void restoreUnitState() {
        if (savedState != null) {
            isAirFlowUnit = savedState.isTabUsingAirFlow;
            isTonnageUnit = !isAirFlowUnit;
        }
    }

    /**
     * Restores each input's seek position before its text. Seek moves here reach no action,
     * because onResume has not subscribed yet.
     */
    private void restoreSavedState() {
        if (savedState != null) {

            ductMeasurementSeekBar.setProgress(savedState.ductDiameterPosition);
            ductMeasurementValue.setText(savedState.ductDiameterValue);

            if (calcType == 2) {
                rectangularWidthSeekBar.setProgress(savedState.rectangularWidthPosition);
                rectangularWidthValue.setText(savedState.rectangularWidthValue);
            }

            airFlowTonnageSeekBar.setProgress(savedState.airflowPosition);
            String displayAirFlow = airFlowTonnageRange.display(savedState.airflowValue);
            airFlowTonnageValue.setText(displayAirFlow);

            frictionLossSeekBar.setProgress(savedState.frictionLossPosition);
            String displayFrictionLoss = frictionLossRange.display(savedState.frictionLossValue);
            frictionLossValue.setText(displayFrictionLoss);

            velocitySeekBar.setProgress(savedState.velocityPosition);
            String displayVelocity = velocityRange.display(savedState.velocityValue);
            velocityValue.setText(displayVelocity);

            // The flags are put back to the CFM state so that the same sequence as a label click
            // flips them to tonnage and updates the labels, key listener, warning container and
            // range.
            if (isTonnageUnit) {
                isAirFlowUnit = true;
                isTonnageUnit = false;

                applyAirFlowRange();
                toggleAirFlowUnit();
                toggleTonnageUnit();

                AirFlow airFlow = new AirFlow(savedState.airflowValue);
                airFlow.listener = this;
                showTonnageWarning(airFlow);

                updateRangeLabels();
            }

            // The spinner position is restored, and the saved middle text is kept in
            // savedRectangularSize for the adapter.
            if (isExisting) {
                flexDiameterView.setText(savedState.flexibleDuctDiameter);
                roundSteelDiameterView.setText(savedState.roundSteelDuctDiameter);

                leftRectangularSizeView.setText(savedState.leftRectangularDuctDimensions);
                savedRectangularSize = savedState.middleRectangularDuctDimensions;
                rectangularSizeSpinner.setSelection(savedState.middleRectangularDuctDimensionsSpinnerPosition);
                rightRectangularSizeView.setText(savedState.rightRectangularDuctDimensions);
            }


        }
    }

    /**
     * Part of AirFlowListener; the AirFlow objects built here get this fragment as their listener,
     * and applyAirFlow uses this method to decide whether to convert.
     */
    @Override
    public boolean isAirFlowUnitActive() {
        return isAirFlowUnit;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ductulator_tab;
    }
}
