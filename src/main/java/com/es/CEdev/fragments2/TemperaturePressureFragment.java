/*
 * Runs a refrigerant pressure-temperature calculator for one `refrigerant` in one of four modes.
 * Typed input is turned into °F or PSIG and passed with the refrigerant name to an asynchronous
 * `QueryTask`, and the `ResultCallback` fields fill the result rows in the selected units. Mode 0
 * looks up from a temperature and mode 1 from a pressure; modes 2 and 3 look up from the pressure
 * and subtract against the typed temperature. The unit toggles write `temperatureUnit` and
 * `pressureUnit` and publish their index pair through `unitsSubject`. The owner must set
 * `refrigerant`, `mode` and `unitsSubject` before the view is created or a toggle fires, and may
 * call `setUnits` so that `onResume` shows matching toggles.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.customViews.PtCalculatorToggleButton;
import com.es.CEdev.refrigerant.PressureToTemperature;
import com.es.CEdev.refrigerant.QueryTask;
import com.es.CEdev.refrigerant.Refrigerant;
import com.es.CEdev.refrigerant.ResultCallback;
import com.es.CEdev.refrigerant.TemperatureToPressure;
import com.es.CEdev.utils.AppUtils;

import java.util.Locale;

public class TemperaturePressureFragment extends BaseFragment {
    /**
     * Its `name` is sent with every query, its `type` chooses which lookup fields are shown, and
     * its `toString()` heads the summary.
     */
    public Refrigerant refrigerant;
    // 0: temperature to pressure, 1: pressure to temperature, 2: subcool, 3: superheat
    public int mode;

    private EditText pressureEdit;
    private EditText temperatureEdit;
    private TextView temperatureLabel;
    private TextView pressureLabel;
    private RelativeLayout temperatureEditRow;
    private RelativeLayout pressureEditRow;
    private TextView resultRow;
    private RelativeLayout pressureResultRow;
    private RelativeLayout temperatureResultRow;
    private RelativeLayout liquidRow;
    private RelativeLayout subcoolRow;
    private RelativeLayout superheatRow;
    private TextView resultPressure;
    private TextView resultTemperature;
    private TextView resultLiquid;
    private TextView resultSubcool;
    private TextView resultSuperheat;
    /**
     * Only "PSIG" or "BARG" are ever assigned; other code tests against these exact strings.
     */
    private String pressureUnit = "PSIG";
    /**
     * Only "F" or "C" are ever assigned.
     */
    private String temperatureUnit = "F";
    // Emits the selected (temperature, pressure) unit indices
    public rx.subjects.PublishSubject<Pair<Integer, Integer>> unitsSubject;
    private PtCalculatorToggleButton temperatureToggle;
    private PtCalculatorToggleButton pressureToggle;
    private PtCalculatorToggleButton resultTemperatureToggle;
    private PtCalculatorToggleButton resultPressureToggle;

    /**
     * Public so the owner can clear both inputs; the `pressureEdit` null check skips the work when
     * the view has not been created yet.
     */
    public rx.functions.Action1<Object> resetAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            if (pressureEdit != null) {
                pressureEdit.setText("");
                pressureEdit.clearFocus();
                temperatureEdit.setText("");
                temperatureEdit.clearFocus();

                // Clearing the inputs leaves the units unchanged, so the toggles are re-selected
                // from the current units.
                updateToggles();

                clearResults();

                hideKeyboard(pressureEdit);
            }
        }
    };
    /**
     * Mode 0 result. Type 1 fills the pressure row from `data.pressure`. Any other type puts
     * `minimumValue` in the pressure row and `detail` in the liquid row, both converted from PSIG
     * when BARG is selected. A null result hides every row.
     */
    private ResultCallback onTemperatureResult = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            TemperatureToPressure data = (TemperatureToPressure) result;
            if (data != null) {
                showResultRows();
                if (refrigerant.type == 1) {
                    resultPressure.setText(inSelectedUnit(data.pressure, pressureUnit));
                    resultTemperature.setText("");
                } else {
                    resultPressure.setText(inSelectedUnit(data.minimumValue, pressureUnit));
                    resultLiquid.setText(inSelectedUnit(data.detail, pressureUnit));
                }
            } else {
                clearResults();
            }
        }
    };

    /**
     * Mode 1 result. Type 1 shows `detail` as the temperature. Any other type shows `maximumValue`
     * as the temperature and `minimumValue` as the liquid, converted to °C when selected.
     */
    private ResultCallback onPressureResult = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            PressureToTemperature data = (PressureToTemperature) result;
            if (data != null) {
                showResultRows();
                if (refrigerant.type == 1) {
                    resultTemperature.setText(inSelectedUnit(data.detail, temperatureUnit));
                    resultLiquid.setText("");
                } else {
                    resultTemperature.setText(inSelectedUnit(data.maximumValue, temperatureUnit));
                    resultLiquid.setText(inSelectedUnit(data.minimumValue, temperatureUnit));
                }
            } else {
                clearResults();
            }
        }
    };

    /**
     * Reached through `calculateSuperheat` in mode 2, and it fills the subcool row. The
     * temperature is read from the field when the result arrives, not when the query started.
     */
    private ResultCallback onPressureToTemperature = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            PressureToTemperature data = (PressureToTemperature) result;
            // A temperature or saturation value that does not parse throws `NumberFormatException`
            // inside `displaySubcool`; it is caught here, and the previous result stays on screen.
            try {
                Float temperature = Float.parseFloat(temperatureEdit.getText().toString());
                displaySubcool(temperature, data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reached through `calculateSubcool` in mode 3, and it fills the superheat row, reading the
     * typed temperature when the result arrives.
     */
    private ResultCallback onTemperatureToPressure = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            PressureToTemperature data = (PressureToTemperature) result;
            try {
                Float temperature = Float.parseFloat(temperatureEdit.getText().toString());
                displaySuperheat(temperature, data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Index 0 means °F or PSIG (the left side) and 1 means °C or BARG (the right side). The input
     * toggle and result toggle for each quantity are kept on the same side.
     */
    private void updateToggles() {
        Pair<Integer, Integer> currentUnits = currentUnits();
        if (currentUnits.first == 0) {
            resultTemperatureToggle.selectLeft();
            temperatureToggle.selectLeft();
        } else {
            resultTemperatureToggle.selectRight();
            temperatureToggle.selectRight();
        }

        if (currentUnits.second == 0) {
            resultPressureToggle.selectLeft();
            pressureToggle.selectLeft();
        } else {
            resultPressureToggle.selectRight();
            pressureToggle.selectRight();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toggles are re-synced on every resume, so units set through `setUnits` while paused
        // appear here.
        updateToggles();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pt_calculator_temp_pressure;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pt_calculator_temp_pressure, container, false);

        temperatureLabel = (TextView) rootView.findViewById(R.id.pt_calc_tv_temp);
        pressureLabel = (TextView) rootView.findViewById(R.id.pt_calc_tv_pressure);
        temperatureEditRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_rl_edt_temp);
        pressureEditRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_rl_edt_press);
        resultRow = (TextView) rootView.findViewById(R.id.pt_calc_result_row);
        pressureResultRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_result_row_pressure);
        temperatureResultRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_result_row_temperature);
        subcoolRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_result_row_subcool);
        superheatRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_result_row_superheat);
        liquidRow = (RelativeLayout) rootView.findViewById(R.id.pt_calc_result_row_liquid);
        resultPressure = (TextView) rootView.findViewById(R.id.pt_calc_result_press);
        resultTemperature = (TextView) rootView.findViewById(R.id.pt_calc_result_temp);
        resultLiquid = (TextView) rootView.findViewById(R.id.pt_calc_result_liquid);
        resultSuperheat = (TextView) rootView.findViewById(R.id.pt_calc_result_super_heat);
        resultSubcool = (TextView) rootView.findViewById(R.id.pt_calc_result_sub_cooling);

        temperatureEdit = (EditText) rootView.findViewById(R.id.pt_calc_edt_temperature);
        // `RxTextView.textChanges` emits the current text as soon as it is subscribed, so this
        // runs once at creation with an empty field and clears the results.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(temperatureEdit).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                if (temperatureEdit.getText().length() == 0) {
                    clearResults();
                } else if (temperatureEdit.getText().length() > 0 && mode == 0) {
                    calculateFromTemperature();
                } else if (temperatureEdit.getText().length() > 0 && pressureEdit.getText().length() > 0) {
                    // Mode 2 shows the subcool layout, and `calculateSuperheat` ends in
                    // `displaySubcool` through its callback, so the subcool row is filled. Mode 3
                    // is the mirror case.
                    if (mode == 2){
                        calculateSuperheat();
                    } else if (mode == 3){
                        calculateSubcool();
                    }
                }
            }
        });

        pressureEdit = (EditText) rootView.findViewById(R.id.pt_calc_edt_pressure);
        // Mirrors the temperature listener: mode 1 looks up from pressure alone, and modes 2 and 3
        // wait until both fields hold text.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(pressureEdit).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                if (pressureEdit.getText().length() == 0) {
                    clearResults();
                } else if (pressureEdit.getText().length() > 0 && mode == 1) {
                    calculateFromPressure();
                } else if (temperatureEdit.getText().length() > 0 && pressureEdit.getText().length() > 0) {
                    if (mode == 2){
                        calculateSuperheat();
                    } else if (mode == 3){
                        calculateSubcool();
                    }
                }
            }
        });

        resultTemperatureToggle = (PtCalculatorToggleButton) rootView.findViewById(R.id.pt_calc_result_temperature_toggle);
        resultTemperatureToggle.setType(0);
        resultTemperatureToggle.leftSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Setting each field to its own text makes `textChanges` fire, which starts a
                // fresh lookup. Moving the selection keeps the cursor at the end of the replaced
                // text.
                pressureEdit.setText(pressureEdit.getText().toString());
                pressureEdit.setSelection(pressureEdit.getText().length());

                temperatureEdit.setText(temperatureEdit.getText().toString());
                temperatureEdit.setSelection(temperatureEdit.getText().length());

                // The result callbacks read `temperatureUnit` when they run, after this
                // assignment, so the re-queried values come back in °F.
                temperatureUnit = "F";
                unitsSubject.onNext(currentUnits());
            }
        });
        resultTemperatureToggle.rightSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Values already shown are converted in place. convertUnit turns an empty value
                // into "0", so an empty liquid result is left as it is.
                resultTemperature.setText(convertUnit(resultTemperature.getText().toString(), "C"));
                if (resultLiquid.getText().length() > 0) {
                    resultLiquid.setText(convertUnit(resultLiquid.getText().toString(), "C"));
                }
                temperatureUnit = "C";
                unitsSubject.onNext(currentUnits());
            }
        });

        resultPressureToggle = (PtCalculatorToggleButton) rootView.findViewById(R.id.pt_calc_result_pressure_toggle);
        resultPressureToggle.setType(1);
        resultPressureToggle.leftSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                pressureEdit.setText(pressureEdit.getText().toString());
                pressureEdit.setSelection(pressureEdit.getText().length());

                temperatureEdit.setText(temperatureEdit.getText().toString());
                temperatureEdit.setSelection(temperatureEdit.getText().length());

                pressureUnit = "PSIG";
                unitsSubject.onNext(currentUnits());
            }
        });
        resultPressureToggle.rightSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Converts the shown pressure and liquid values in place instead of querying
                // again.
                resultPressure.setText(convertUnit(resultPressure.getText().toString(), "BARG"));
                resultLiquid.setText(convertUnit(resultLiquid.getText().toString(), "BARG"));
                pressureUnit = "BARG";
                unitsSubject.onNext(currentUnits());
            }
        });

        temperatureToggle = (PtCalculatorToggleButton) rootView.findViewById(R.id.pt_calc_temperature_toggle);
        temperatureToggle.setType(0);
        temperatureToggle.leftSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // The unit is set before the text is re-set. The query started by the text change
                // then reads "F" in `temperatureInputValue`, so the typed value is sent without
                // conversion.
                temperatureUnit = "F";
                temperatureEdit.setText(temperatureEdit.getText());
                temperatureEdit.setSelection(temperatureEdit.getText().length());
                unitsSubject.onNext(currentUnits());
            }
        });
        temperatureToggle.rightSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // With "C" set first, the re-query converts the typed value through
                // `celsiusToFahrenheit` before sending it.
                temperatureUnit = "C";
                temperatureEdit.setText(temperatureEdit.getText());
                temperatureEdit.setSelection(temperatureEdit.getText().length());
                unitsSubject.onNext(currentUnits());
            }
        });

        pressureToggle = (PtCalculatorToggleButton) rootView.findViewById(R.id.pt_calc_pressure_toggle);
        pressureToggle.setType(1);
        pressureToggle.leftSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Setting the unit before re-setting the text means `pressureInputValue` sees the
                // new unit when the text change re-queries.
                pressureUnit = "PSIG";
                pressureEdit.setText(pressureEdit.getText().toString());
                pressureEdit.setSelection(pressureEdit.getText().length());
                unitsSubject.onNext(currentUnits());
            }
        });
        pressureToggle.rightSelectedSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                pressureUnit = "BARG";
                pressureEdit.setText(pressureEdit.getText().toString());
                pressureEdit.setSelection(pressureEdit.getText().length());
                unitsSubject.onNext(currentUnits());
            }
        });

        // Hides every result row before the layout for the mode is chosen; rows appear only
        // through `showResultRows`.
        clearResults();

        // Mode 0 shows only the temperature input and mode 1 only the pressure input. Modes 2 and
        // 3 show both inputs with their own label texts. Any other value leaves the layout as
        // inflated.
        switch (mode) {
            case 0:
                showTemperatureLayout();
                break;
            case 1:
                showPressureLayout();
                break;
            case 2:
                showSubcoolLayout();
                break;
            case 3:
                showSuperheatLayout();
                break;
            default:
                break;
        }

        return rootView;
    }

    /**
     * Any unit other than "F" or "PSIG" maps to 1. For example, "C" with "PSIG" gives (1, 0).
     */
    private Pair<Integer, Integer> currentUnits() {
        Integer temperatureIndex = !temperatureUnit.equals("F") ? 1 : 0;
        Integer pressureIndex = !pressureUnit.equals("PSIG") ? 1 : 0;

        return new Pair<>(temperatureIndex, pressureIndex);
    }

    private void showTemperatureLayout() {
        temperatureLabel.setText(R.string.pt_calc_temperature);
        temperatureLabel.setVisibility(View.VISIBLE);
        temperatureEditRow.setVisibility(View.VISIBLE);

        pressureLabel.setText(R.string.pt_calc_pressure);
        pressureLabel.setVisibility(View.GONE);
        pressureEditRow.setVisibility(View.GONE);
    }

    private void showPressureLayout() {
        pressureLabel.setText(R.string.pt_calc_pressure);
        pressureLabel.setVisibility(View.VISIBLE);
        pressureEditRow.setVisibility(View.VISIBLE);

        temperatureLabel.setText(R.string.pt_calc_temperature);
        temperatureLabel.setVisibility(View.GONE);
        temperatureEditRow.setVisibility(View.GONE);
    }

    private void showSuperheatLayout() {
        pressureLabel.setText(R.string.pt_calc_superheat_pres);
        pressureLabel.setVisibility(View.VISIBLE);
        pressureEditRow.setVisibility(View.VISIBLE);

        temperatureLabel.setText(R.string.pt_calc_superheat_temp);
        temperatureLabel.setVisibility(View.VISIBLE);
        temperatureEditRow.setVisibility(View.VISIBLE);
    }

    private void showSubcoolLayout() {
        pressureLabel.setText(R.string.pt_calc_subcool_pres);
        pressureLabel.setVisibility(View.VISIBLE);
        pressureEditRow.setVisibility(View.VISIBLE);

        temperatureLabel.setText(R.string.pt_calc_subcool_temp);
        temperatureLabel.setVisibility(View.VISIBLE);
        temperatureEditRow.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty value gives "0", and so does a unit that no case matches. For example,
     * `convertUnit("", "C")` returns "0" without calling `AppUtils`. The target unit names the
     * conversion: "C" converts from °F, and "BARG" converts from PSIG.
     */
    private String convertUnit(String value, String unit){
        if (value != null && !value.isEmpty()){
            switch (unit) {
                case "C":
                    return AppUtils.fahrenheitToCelsius(value, false);
                case "F":
                    return AppUtils.celsiusToFahrenheit(value, false);
                case "BARG":
                    return AppUtils.psiToBar(value, false);
                case "PSIG":
                    return AppUtils.barToPsi(value, false);
            }
        }
        return "0";
    }

    /**
     * A looked-up value (°F or PSIG) in the unit selected for it.
     */
    private String inSelectedUnit(String value, String unit) {
        // Only "C" and "BARG" trigger a conversion; with "F" or "PSIG" the lookup string is
        // returned unchanged.
        return unit.equals("C") || unit.equals("BARG") ? convertUnit(value, unit) : value;
    }

    /**
     * Only updates the unit strings. Toggles catch up on the next `onResume`, and values already
     * shown are not converted. Index 0 maps to F or PSIG and any other index to C or BARG, so (1,
     * 0) gives "C" and "PSIG".
     */
    public void setUnits(Pair<Integer, Integer> currentUnits) {
        Integer temperatureIndex = currentUnits.first;
        Integer pressureIndex = currentUnits.second;

        temperatureUnit = temperatureIndex == 0 ? "F" : "C";
        pressureUnit = pressureIndex == 0 ? "PSIG" : "BARG";
    }

    /**
     * The lookup always receives °F, so a Celsius entry is converted first in
     * `temperatureInputValue`.
     */
    private void calculateFromTemperature() {
        new QueryTask(onTemperatureResult, PtCalculatorFragment.PtCalculatorTab.T2P)
                .execute(refrigerant.name, temperatureInputValue());
    }

    private void calculateFromPressure() {
        new QueryTask(onPressureResult, PtCalculatorFragment.PtCalculatorTab.P2T)
                .execute(refrigerant.name, pressureInputValue());
    }

    /**
     * Sends only the pressure; the P2T result supplies the saturation temperature that the typed
     * temperature is compared against.
     */
    private void calculateSuperheat() {
        new QueryTask(onPressureToTemperature, PtCalculatorFragment.PtCalculatorTab.P2T)
                .execute(refrigerant.name, pressureInputValue());
    }

    /**
     * Uses the same P2T lookup as `calculateSuperheat`, differing only in the callback that
     * receives the result.
     */
    private void calculateSubcool() {
        new QueryTask(onTemperatureToPressure, PtCalculatorFragment.PtCalculatorTab.P2T)
                .execute(refrigerant.name, pressureInputValue());
    }

    /**
     * The lookup always receives PSIG, so a BARG entry goes through `barToPsi` and a PSIG entry is
     * passed as typed.
     */
    private String pressureInputValue() {
        if (pressureUnit.equalsIgnoreCase("BARG")) {
            return AppUtils.barToPsi(pressureEdit.getText().toString(), true);
        } else {
            return pressureEdit.getText().toString();
        }
    }

    private String temperatureInputValue() {
        if (temperatureUnit.equalsIgnoreCase("C")) {
            return AppUtils.celsiusToFahrenheit(temperatureEdit.getText().toString(), true);
        } else {
            return temperatureEdit.getText().toString();
        }
    }

    /**
     * Superheat is the typed temperature minus saturation. Type 2 refrigerants use `maximumValue`
     * as saturation; others use `detail`. Saturation comes back in °F and is converted only when
     * °C is selected, so both operands share the typed unit.
     */
    private void displaySuperheat(Float temperatureValue, PressureToTemperature data) {
        if (data == null) {
            clearResults();
        } else {
            showResultRows();
            String saturation;
            if (this.refrigerant.type == 2) {
                saturation = data.maximumValue;
            } else {
                saturation = data.detail;
            }
            if (!temperatureUnit.equalsIgnoreCase("F")){
                saturation = AppUtils.fahrenheitToCelsius(saturation, false);
            }
            Float saturate = Float.parseFloat(saturation);
            // For example, typing 50 °F with a `detail` of "40.00" gives 50 − 40 = 10, shown as
            // "10.00 F".
            Float superheat = temperatureValue - saturate;
            resultSuperheat.setText(String.format(Locale.US, "%.2f", superheat) + " " + temperatureUnit);
        }
    }

    /**
     * Subcool is saturation minus the typed temperature, with the operands reversed from
     * superheat. Type 2 refrigerants use `minimumValue`; others use `detail`.
     */
    private void displaySubcool(Float temperatureValue, PressureToTemperature data) {
        if (data == null) {
            clearResults();
        } else {
            showResultRows();
            String saturation;
            if (this.refrigerant.type == 2) {
                saturation = data.minimumValue;
            } else {
                saturation = data.detail;
            }
            if (!temperatureUnit.equalsIgnoreCase("F")){
                saturation = AppUtils.fahrenheitToCelsius(saturation, false);
            }
            Float saturate = Float.parseFloat(saturation);
            // For example, a `detail` of "40.00" with 35 typed in °F gives 40 − 35 = 5, shown as
            // "5.00 F".
            Float subcool = saturate - temperatureValue;
            resultSubcool.setText(String.format(Locale.US, "%.2f", subcool) + " " + temperatureUnit);
        }
    }


    /**
     * Shows only the rows for the current mode: pressure for 0, temperature for 1, subcool for 2
     * and superheat for 3. The liquid row appears in modes 0 and 1.
     */
    private void showResultRows() {
        resultRow.setVisibility(View.VISIBLE);

        pressureResultRow.setVisibility((mode == 0) ? View.VISIBLE : View.GONE);
        temperatureResultRow.setVisibility((mode == 1) ? View.VISIBLE : View.GONE);
        subcoolRow.setVisibility((mode == 2) ? View.VISIBLE : View.GONE);
        superheatRow.setVisibility((mode == 3) ? View.VISIBLE : View.GONE);
        liquidRow.setVisibility((mode == 1 || mode == 0) ? View.VISIBLE : View.GONE);

    }

    /**
     * Public and null-guarded because it can run before `onCreateView` has bound the views.
     */
    public void clearResults() {
        if (resultRow != null) {
            resultRow.setVisibility(View.GONE);
            resultTemperature.setText("");
            resultPressure.setText("");
            resultLiquid.setText("");
            resultSubcool.setText("");
            resultSuperheat.setText("");

            pressureResultRow.setVisibility(View.GONE);
            liquidRow.setVisibility(View.GONE);
            temperatureResultRow.setVisibility(View.GONE);
            subcoolRow.setVisibility(View.GONE);
            superheatRow.setVisibility(View.GONE);
        }
    }

    /**
     * A typed value is preferred over a looked-up one for each quantity, and each is followed by
     * the current unit. For example, in mode 0 a typed "70" gives "Temperature: 70 F" and the
     * looked-up pressure follows. The liquid line has no unit appended, while the subcool and
     * superheat text already carries one.
     */
    public String buildSummary() {
        String summary = "Refrigerant: " + refrigerant.toString();

        if (temperatureEdit.getText().toString().length() > 0) {
            summary += "\nTemperature: " + temperatureEdit.getText().toString() + " " + temperatureUnit;
        } else if (resultTemperature.getText().length() > 0) {
            summary += "\nTemperature: " + resultTemperature.getText().toString() + " " + temperatureUnit;
        }

        if (pressureEdit.getText().toString().length() > 0) {
            summary += "\nPressure: " + pressureEdit.getText().toString() + " " + pressureUnit;
        } else if (resultPressure.getText().length() > 0) {
            summary += "\nPressure: " + resultPressure.getText().toString() + " " + pressureUnit;
        }

        if (resultLiquid.getText().length() > 0){
            summary += "\nLiquid: " + resultLiquid.getText().toString();
        }

        if (resultSubcool.getText().length() > 0){
            summary += "\nSubCool: " + resultSubcool.getText();
        }

        if (resultSuperheat.getText().length() > 0){
            summary += "\nSuperHeat: " + resultSuperheat.getText();
        }

        return summary;
    }

    /**
     * Uses `getActivity()`, so the fragment must be attached when this runs.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
