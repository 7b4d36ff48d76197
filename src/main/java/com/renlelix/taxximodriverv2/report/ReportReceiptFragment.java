/*
 * Lets the driver pick a start and end date-time, each through a date dialog followed by a time
 * dialog. It then asks the report service for a receipt summary over that range and writes the
 * order count and price totals into six text fields. The two ZonedDateTime fields are the only
 * selection state; each is set only when its time dialog completes, and submitting is refused
 * until both are set. Times use the device's default zone and are shown in the locale's short
 * date-time format. A non-success reply and a network failure both show the same generic snackbar.
 */
package com.renlelix.taxximodriverv2.report;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.dto.DriverReceiptReportDto;
import com.renlelix.taxximodriverv2.networking.IReportService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportReceiptFragment extends Fragment implements IToolbarTitle {

    /**
     * Created once for each fragment instance; getReport sends its request through it.
     */
    private IReportService reportService = RetrofitClientInstance.getRetrofitInstance()
            .create(IReportService.class);

    private TextInputEditText etOrderCount;
    private TextInputEditText etPriceWaiting;
    private TextInputEditText etPriceJourney;
    private TextInputEditText etPriceExtra;
    private TextInputEditText etPriceDiscount;
    private TextInputEditText etPriceTotal;
    private MaterialButton btnSubmit;
    private TextInputEditText etDateFrom;
    private TextInputEditText etDateTo;

    /**
     * Each stays null until the driver completes both dialogs for that end of the range; once set,
     * it also seeds the dialogs on the next pick.
     */
    private ZonedDateTime dateFrom;
    private ZonedDateTime dateTo;

    public ReportReceiptFragment() {
        // Required empty public constructor
    }

    @Override
    public String getTitle() {
        return "Report objednávok";
    }

    public static ReportReceiptFragment newInstance() {
        return new ReportReceiptFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_report_receipt, container, false);

        etOrderCount = v.findViewById(R.id.etOrderCount);
        etPriceWaiting = v.findViewById(R.id.etPriceWaiting);
        etPriceJourney = v.findViewById(R.id.etPriceJourney);
        etPriceExtra = v.findViewById(R.id.etPriceExtra);
        etPriceDiscount = v.findViewById(R.id.etPriceDiscount);
        etPriceTotal = v.findViewById(R.id.etPriceTotal);
        btnSubmit = v.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReport();
            }
        });

        etDateFrom = v.findViewById(R.id.etDateFrom);
        etDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-element array, so the nested listeners can replace the working value while
                // the captured reference stays effectively final. It starts from the last chosen
                // value, or from now if there is none.
                final ZonedDateTime[] pomDateFrom = {dateFrom != null ? dateFrom : ZonedDateTime.now()};
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Captured before the value is reset to midnight, so the time dialog opens
                        // at the previously chosen time: if 14:30 was chosen before and a new date
                        // is picked, the time dialog still shows 14:30.
                        LocalDateTime ldt = pomDateFrom[0].toLocalDateTime();
                        // DatePicker months run 0 to 11 while ZonedDateTime uses 1 to 12, so March
                        // arrives as 2 and becomes 3.
                        pomDateFrom[0] = ZonedDateTime.of(year, month + 1, dayOfMonth, 0, 0, 0, 0, TimeZone.getDefault().toZoneId());

                        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // dateFrom changes only here, so cancelling the time dialog keeps
                                // the previous selection and its text.
                                dateFrom = ZonedDateTime.of(
                                        pomDateFrom[0].getYear(),
                                        pomDateFrom[0].getMonthValue(),
                                        pomDateFrom[0].getDayOfMonth(),
                                        hourOfDay,
                                        minute,
                                        0,
                                        0,
                                        TimeZone.getDefault().toZoneId()
                                );
                                // Shown in the device locale's short date-time style; the stored
                                // ZonedDateTime, not this text, is what the request uses.
                                etDateFrom.setText(dateFrom.format(DateTimeFormatter.ofLocalizedDateTime((FormatStyle.SHORT))));
                            }
                        }, ldt.getHour(), ldt.getMinute(), DateFormat.is24HourFormat(getActivity())).show();

                    }
                },
                        pomDateFrom[0].getYear(), pomDateFrom[0].getMonthValue() - 1, pomDateFrom[0].getDayOfMonth()).show();
            }
        });

        etDateTo = v.findViewById(R.id.etDateTo);
        etDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same date-then-time flow as the start field, writing dateTo instead.
                final ZonedDateTime[] pomDateTo = {dateTo != null ? dateTo : ZonedDateTime.now()};
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        LocalDateTime ldt = pomDateTo[0].toLocalDateTime();
                        pomDateTo[0] = ZonedDateTime.of(year, month + 1, dayOfMonth, 0, 0, 0, 0, TimeZone.getDefault().toZoneId());

                        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Seconds and nanoseconds are zeroed, so the end of the range
                                // falls at the start of the chosen minute.
                                dateTo = ZonedDateTime.of(
                                        pomDateTo[0].getYear(),
                                        pomDateTo[0].getMonthValue(),
                                        pomDateTo[0].getDayOfMonth(),
                                        hourOfDay,
                                        minute,
                                        0,
                                        0,
                                        TimeZone.getDefault().toZoneId()
                                );
                                etDateTo.setText(dateTo.format(DateTimeFormatter.ofLocalizedDateTime((FormatStyle.SHORT))));
                            }
                        }, ldt.getHour(), ldt.getMinute(), DateFormat.is24HourFormat(getActivity())).show();

                    }
                },
                        pomDateTo[0].getYear(), pomDateTo[0].getMonthValue() - 1, pomDateTo[0].getDayOfMonth()).show();
            }
        });

        return v;
    }

    /**
     * Both ends are required. The ZonedDateTime values go to the service as they are, and their
     * conversion for the request is left to the Retrofit setup.
     */
    private void getReport() {

        if(dateFrom == null || dateTo == null) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    "Zadajte oba dátumy",
                    Snackbar.LENGTH_SHORT
            ).show();
        } else {
            reportService
                    .getReceiptReport(dateFrom, dateTo)
                    .enqueue(new Callback<DriverReceiptReportDto>() {
                        @Override
                        public void onResponse(Call<DriverReceiptReportDto> call, Response<DriverReceiptReportDto> response) {
                            // The reply can arrive after the driver has left this screen.
                            if (getActivity() == null) return;
                            if (response.isSuccessful()) {
                                DriverReceiptReportDto dro = response.body();

                                // Concatenating with an empty string turns each total into text
                                // for its field.
                                etOrderCount.setText("" + dro.getOrderCount());
                                etPriceWaiting.setText("" + dro.getPriceWaiting());
                                etPriceJourney.setText("" + dro.getPriceJourney());
                                etPriceExtra.setText("" + dro.getPriceExtra());
                                etPriceDiscount.setText("" + dro.getPriceDiscount());
                                etPriceTotal.setText("" + dro.getPriceTotal());

                            } else Snackbar.make(
                                    getActivity().findViewById(android.R.id.content),
                                    "Oooops !!!",
                                    Snackbar.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void onFailure(Call<DriverReceiptReportDto> call, Throwable t) {
                            // Same detached-fragment guard as in onResponse, checked before any of
                            // the activity's views are used.
                            if (getActivity() == null) return;
                            Snackbar.make(
                                    getActivity().findViewById(android.R.id.content),
                                    "Oooops !!!",
                                    Snackbar.LENGTH_SHORT
                            ).show();
                        }
                    });
        }
    }
}
