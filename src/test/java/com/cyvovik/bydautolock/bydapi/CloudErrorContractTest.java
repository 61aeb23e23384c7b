/*
 * Starts a local cloud server and points the vehicle service at it through a system property. It
 * then walks two accounts through sign-in, control and status calls. Each error string must carry
 * the expected numeric code under FailureAlertText.serverCode and be classified by
 * FailureAlertText and BleConnectEconomy. The steps run in order: later calls use the session from
 * the successful login and car fields changed just before. Outcome turns each callback into a
 * future that error() or success() reads with a ten-second limit.
 */
package com.cyvovik.bydautolock.bydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvovik.bydautolock.service.BleConnectEconomy;
import com.cyvovik.bydautolock.service.FailureAlertText;
import com.cyvovik.bydautolock.service.FailureAlertText.Cause;
import com.cyvovik.bydautolock.stubs.CloudStandIn;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The cloud's error codes reach onError in the text the app's parsers read. */
public class CloudErrorContractTest {
    /**
     * VIN of the first account's car. The second account gets a different VIN.
     */
    private static final String VIN = "LGXCE4CB0R0000021";

    @Test
    public void repliedCodesReachOnErrorInTheParsedTextForm() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        // Set before the service is built and any call is made.
        System.setProperty("bydautolock.api.url", cloud.url());
        // The first account has a control password and the second has none. The second account
        // later produces code 5011.
        cloud.addAccount("owner@example.com", "pw", "135790");
        cloud.addAccount("nopin@example.com", "pw", null);
        CloudStandIn.Vehicle car = cloud.addVehicle("owner@example.com", VIN, "SEAL", "12가3456", null);
        cloud.addVehicle("nopin@example.com", "LGXCE4CB0R0000022", "SEAL", "34나5678", null);
        BydVehicleService svc = new BydVehicleService(BydConfig.fromRegion("KR"));

        // Sign-in and session.
        assertCode(1010, call(o -> svc.login("nobody@example.com", "pw", o)).error());
        assertCode(1005, call(o -> svc.login("owner@example.com", "wrong", o)).error());
        String noSession = call(o -> svc.fetchVehicleList(o)).error();
        assertCode(1002, noSession);
        call(o -> svc.login("owner@example.com", "pw", o)).success();

        // Control password, open door, weak vehicle network.
        String wrongPin = call(o -> svc.lock(VIN, "000000", o)).error();
        // A wrong control password gives 5005 and is classified as WRONG_CONTROL_PASSWORD.
        assertCode(5005, wrongPin);
        assertEquals(Cause.WRONG_CONTROL_PASSWORD, FailureAlertText.classify(wrongPin));
        // An open door turns the lock into 6004, classified as DOOR_OPEN. doors is reset to 0
        // right after, so later commands are not blocked.
        car.doors = 1;
        assertEquals(Cause.DOOR_OPEN, FailureAlertText.classify(
                assertCode(6004, call(o -> svc.lock(VIN, "135790", o)).error())));
        car.doors = 0;
        // An offline car gives 6002, which counts as not having reached the vehicle. online is
        // restored afterwards.
        car.online = false;
        String offline = call(o -> svc.unlock(VIN, "135790", o)).error();
        assertCode(6002, offline);
        assertTrue(BleConnectEconomy.restDidNotReachVehicle(offline));
        car.online = true;

        // Busy: a command still running makes the next command 6024 and a status read 1033.
        car.commandMillis = 1500;
        Outcome first = call(o -> svc.unlock(VIN, "135790", o));
        // Pauses so the slow unlock is already running on the server when the next two requests
        // arrive.
        Thread.sleep(300);
        assertEquals(Cause.SERVER_BUSY, FailureAlertText.classify(
                assertCode(6024, call(o -> svc.lock(VIN, "135790", o)).error())));
        assertTrue(assertCode(1033, call(o -> svc.fetchVehicleStatus(VIN, o)).error()).contains("1033"));
        // Waits for the slow unlock itself to succeed before the delay is set back to 0.
        first.success();
        car.commandMillis = 0;

        // Rejected after acceptance: never "did not reach the vehicle".
        String alreadyOff = call(o -> svc.stopClimate(VIN, "135790", o)).error();
        // This error carries the control-failure prefix and must not count as not having reached
        // the vehicle.
        assertTrue(alreadyOff, alreadyOff.startsWith("제어 실패: "));
        assertFalse(BleConnectEconomy.restDidNotReachVehicle(alreadyOff));

        // No control password on the account; watch-key calls use the English prefix.
        BydVehicleService noPin = new BydVehicleService(BydConfig.fromRegion("KR"));
        call(o -> noPin.login("nopin@example.com", "pw", o)).success();
        assertEquals(Cause.MISSING_CONTROL_PASSWORD, FailureAlertText.classify(
                assertCode(5011, call(o -> noPin.lock("LGXCE4CB0R0000022", "135790", o)).error())));
        // Asking for a token for a VIN that is not on this account returns code 2001 behind the
        // English server prefix.
        String notOnAccount = call(o -> noPin.gainToken(VIN, o)).error();
        assertTrue(notOnAccount, notOnAccount.startsWith("Server error: "));
        assertEquals(2001, FailureAlertText.serverCode(notOnAccount));

        // No answer at all.
        cloud.close();
        String network = call(o -> svc.fetchVehicleList(o)).error();
        assertTrue(network, network.startsWith("Network error"));
        assertTrue(BleConnectEconomy.restDidNotReachVehicle(network));
    }

    /**
     * Returns the error unchanged so a call can be checked and classified in one expression.
     */
    private static String assertCode(int code, String error) {
        assertEquals(error, code, FailureAlertText.serverCode(error));
        return error;
    }

    private interface Request {
        void send(Outcome outcome);
    }

    /**
     * Returns at once. The result is read later through error() or success(), which block on the
     * future.
     */
    private static Outcome call(Request request) {
        Outcome o = new Outcome();
        request.send(o);
        return o;
    }

    /** Waits for the one callback of a request. */
    @SuppressWarnings("rawtypes")
    private static final class Outcome implements BydApiCallback {
        /**
         * Completed with null on success and with the message on error, so a single future tells
         * the two apart.
         */
        private final CompletableFuture<String> error = new CompletableFuture<>();

        @Override public void onSuccess(Object result) {
            error.complete(null);
        }

        @Override public void onError(String errorMessage, Exception exception) {
            // String.valueOf turns a null message into "null", so an error is never read as
            // success.
            error.complete(String.valueOf(errorMessage));
        }

        String error() throws Exception {
            // Throws a TimeoutException if no callback arrives within 10 s.
            String e = error.get(10, TimeUnit.SECONDS);
            assertTrue("expected an error", e != null);
            return e;
        }

        void success() throws Exception {
            assertEquals(null, error.get(10, TimeUnit.SECONDS));
        }
    }
}
