/*
 * Drives the movie detail screen and the HTTP handler on a simulated phone. The first test opens a
 * title from the landing list, checks its fields and the files cached for it, and reopens it from
 * the cache. The second cancels the detail screen's progress dialog while one request hangs on an
 * unanswered local socket and another is queued. The last sends a PUT to a raw socket that answers
 * with a body cut short. The first two tests wait for the landing list to reach LandingTest.ALL's
 * size before touching it.
 */
package com.lanvarel.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.MovieDetailActivity;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A title's details, kept in the cache dir; and cancelling the spinner aborts requests. */
public class DetailTest extends Phone {

	/**
	 * Position 3 counts the list's one header row, so with LandingTest.ALL it is the third title,
	 * "The Quiet Orchard". The wait for a non-empty name means the detail has been bound, so
	 * callers can read every field at once.
	 */
	private MovieDetailActivity openQuietOrchard(LandingActivity landing) throws Exception {
		ListView list = (ListView) landing.findViewById(R.id.movieList);
		View row = list.getAdapter().getView(3, null, list);
		list.performItemClick(row, 3, 3);
		MovieDetailActivity detail = next();
		waitUntil(() -> text(detail.findViewById(R.id.movieName)).length() > 0);
		return detail;
	}

	@Test
	public void tappingATitleShowsItsDetailsAndTheCacheServesThemNextTime() throws Exception {
		LandingActivity landing = launch();
		waitUntil(() -> LandingTest.names(landing).size() == LandingTest.ALL.size());
		MovieDetailActivity detail = openQuietOrchard(landing);
		assertEquals(asList("The Quiet Orchard", "PG", "1 hr. 41 min.", "Drama", "Ines Calder, Rupert Moss",
				"Three sisters return to the family farm for one last harvest."), asList(
				text(detail.findViewById(R.id.movieName)), text(detail.findViewById(R.id.mpaaRating)),
				text(detail.findViewById(R.id.runningTime)), text(detail.findViewById(R.id.genre)),
				text(detail.findViewById(R.id.starring)), text(detail.findViewById(R.id.plot))));
		// The full-size poster is cached under a "full_" prefix and the title's image name, and
		// the detail object under its ID, 103. The poster is waited for, but the object file must
		// already exist when the text shows.
		File poster = new File(detail.getCacheDir(), "full_QuietOrchard.jpg");
		waitUntil(poster::exists);
		assertTrue(new File(detail.getCacheDir(), "103.obj").exists());

		// Marks how many requests the server has logged. Only requests after this mark are
		// checked, so the second open must be served without fetching title 103 or any full-size
		// image.
		int asked = server.requests().size();
		MovieDetailActivity again = openQuietOrchard(landing);
		assertEquals("Drama", text(again.findViewById(R.id.genre)));
		assertFalse(server.requests().subList(asked, server.requests().size()).stream()
				.anyMatch(r -> r.contains("/api/Titles/103") || r.contains("/Images/Full/")));
	}

	@Test
	public void cancellingTheSpinnerAbortsRunningAndWaitingRequestsButNotLaterOnes() throws Exception {
		LandingActivity landing = launch();
		waitUntil(() -> LandingTest.names(landing).size() == LandingTest.ALL.size());
		// A loopback socket with a backlog of one that is not accepted until later. The GET sent
		// to it connects but gets no answer, so it stays running while the request for title 105
		// waits.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AppRulesTest.Heard running = new AppRulesTest.Heard();
			AppRulesTest.Heard waiting = new AppRulesTest.Heard();
			// The handler is built directly with a Heard listener, and its request to the silent
			// socket is the one counted as running.
			new AsyncHttpConnectionHandler(running, null).get("http://127.0.0.1:" + stalled.getLocalPort() + "/");
			ServerCommunicationHandler.getInstance().getMovieDetail(waiting, 105);
			MovieDetailActivity detail = start(new Intent(landing, MovieDetailActivity.class)
					.putExtra("movie_id", 103));
			// Cancelling the detail screen's progress dialog must finish that screen. Both
			// listeners must then hear "aborted", including the one whose request had not yet been
			// sent.
			latestDialog().cancel();
			waitUntil(detail::isFinishing);
			assertEquals(asList("aborted"), running.heard);
			assertEquals(asList("aborted"), waiting.heard);

			// A request made after the cancel must still be answered, so the abort does not carry
			// over to later requests.
			MovieDetailActivity later = openQuietOrchard(landing);
			assertEquals("The Quiet Orchard", text(later.findViewById(R.id.movieName)));
			// Only now is the socket answered, with a valid empty list. The half-second sleep
			// gives time for any late callback, yet both listeners must still hold only "aborted",
			// and the queued request for 105 must never have reached the server.
			try (Socket socket = stalled.accept()) {
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n[]".getBytes());
			}
			Thread.sleep(500);
			assertEquals(asList("aborted"), running.heard);
			assertEquals(asList("aborted"), waiting.heard);
			assertFalse(server.requests().stream().anyMatch(r -> r.endsWith("/api/Titles/105")));
		}
	}

	@Test
	public void aPutSendsUtf8AndABodyCutShortIsAnErrorThatStopsTheProgress() throws Exception {
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Records each progress callback as "status", so any event after the error shows up as
			// a change in the list's size.
			AppRulesTest.Heard put = new AppRulesTest.Heard() {
				@Override
				public void status(int event, int percent) {
					heard.add("status");
				}
			};
			// The body holds a non-ASCII character; the request read back as UTF-8 must end with
			// the blank line and this exact body.
			new AsyncHttpConnectionHandler(put, null).put("http://127.0.0.1:" + raw.getLocalPort() + "/", "{\"Name\":\"Cr\u00e8me\"}");
			try (Socket socket = raw.accept()) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				// Reads one byte at a time and stops once the decoded text ends with a closing
				// brace, which here is the JSON body's last character.
				while (!request.toString("UTF-8").endsWith("}"))
					request.write(socket.getInputStream().read());
				assertTrue(request.toString("UTF-8").endsWith("\r\n\r\n{\"Name\":\"Cr\u00e8me\"}"));
				// The reply announces 100 bytes but sends only two before the socket closes. The
				// listener must hear "error 1", and after a further 1.1 seconds nothing more, so
				// the error stops the progress callbacks.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{".getBytes());
			}
			waitUntil(() -> put.heard.contains("error 1"));
			int heard = put.heard.size();
			Thread.sleep(1100);
			assertEquals(heard, put.heard.size());
		}
	}
}
