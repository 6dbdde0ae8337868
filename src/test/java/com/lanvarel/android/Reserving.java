package com.lanvarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.LoginActivity;
import com.lanvarel.android.activity.MovieDetailActivity;
import com.lanvarel.android.activity.ReserveActivity;
import com.lanvarel.android.model.SelectedKioskManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The way to the reserve screen, as a user goes: a kiosk chosen in the finder (found by address),
 * a title's detail screen, its reserve button, the login screen (the seeded account).
 */
public abstract class Reserving extends Phone {

	/** The finder from the landing screen's selection bar: finds the place, selects that row. */
	static void pickKiosk(LandingActivity landing, String place, int row) throws Exception {
		click(landing, R.id.btn_find);
		FindRedboxActivity finder = next();
		type(finder, R.id.address, place);
		click(finder, R.id.findKioskBtn);
		ListView list = (ListView) finder.findViewById(R.id.nearByKioskListView);
		waitUntil(() -> list.getAdapter().getCount() > row);
		list.getAdapter().getView(row, null, list).findViewById(R.id.select_kiosk).performClick();
		waitUntil(() -> finder.isFinishing() && !SelectedKioskManager.getInstance().isNew());
	}

	/** The detail screen as the landing list opens it, once the title is shown. */
	static MovieDetailActivity details(int titleId) throws Exception {
		MovieDetailActivity detail = start(new Intent(RuntimeEnvironment.getApplication(),
				MovieDetailActivity.class).putExtra("movie_id", titleId));
		waitUntil(() -> text(detail.findViewById(R.id.movieName)).length() > 0);
		return detail;
	}

	/** The intent the reserve-or-find button starts. */
	static Intent reserveOrFind(MovieDetailActivity detail) {
		click(detail, R.id.reserveOrFindMovieBtn);
		return shadowOf(detail).getNextStartedActivity();
	}

	static void logIn(LoginActivity login) {
		type(login, R.id.txt_box_email_address, "renter@example.com");
		type(login, R.id.txt_box_password, "popcorn1");
		click(login, R.id.btn_login);
	}

	/** The reserve screen for a title at the Springfield kiosk nearest first (Corner Market, 1). */
	ReserveActivity reserveScreen(int titleId) throws Exception {
		pickKiosk(launch(), "Springfield", 0);
		LoginActivity login = start(reserveOrFind(details(titleId)));
		logIn(login);
		ReserveActivity reserve = next();
		waitUntil(() -> text(reserve.findViewById(R.id.total)).length() > 0);
		return reserve;
	}
}
