/*
 * Represents a payment session as an id, a token and a state string named by the constants below.
 * The Gson annotations map both capitalized and lowercase JSON keys onto each field, and the
 * static helpers check validity and shared identity without throwing on null.
 */
package com.soldelin.core.frontend.payment.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class PaymentSession {
    @Expose
    @SerializedName(value = "SessionId", alternate = "sessionId")
    public final int SessionId;

    @Expose
    @SerializedName(value = "Token", alternate = "token")
    public final String Token;

    @SerializedName(value = "State", alternate = "state")
    public final String State;

    public static final String OPEN_STATE = "open";
    public static final String DONE_STATE = "done";
    public static final String FAILED_STATE = "failed";
    public static final String CANCEL_STATE = "cancel";
    public static final String USED_STATE = "used";

    /**
     * Defaults to id -1, an empty token and the open state; isValid rejects such a session.
     */
    PaymentSession() {
        this(-1, "", OPEN_STATE);
    }

    public PaymentSession(int sessionId, String token, String state) {
        this.SessionId = sessionId;
        this.Token = token;
        this.State = state;
    }

    private boolean equals(Object firstObj, Object secondObj) {
        return (firstObj == secondObj || (firstObj != null && firstObj.equals(secondObj)));
    }

    /**
     * A negative first id never matches, so two default sessions with id -1 are not the same
     * session; null on either side gives false.
     */
    public static boolean isSameSessionId(PaymentSession firstSession, PaymentSession secondSession) {
        return firstSession != null && secondSession != null && firstSession.SessionId >= 0 && firstSession.SessionId == secondSession.SessionId;
    }

    /**
     * Example: (5, "t", any state) passes, while (5, "", ...) and (-1, "t", ...) fail; the state
     * is not checked.
     */
    public static boolean isValid(PaymentSession session ){
        return (session != null && session.SessionId >= 0 && session.Token != null && !session.Token.isEmpty());

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PaymentSession that = (PaymentSession) other;

        return SessionId == that.SessionId && equals(Token, that.Token) && equals(State, that.State);
    }

    @Override
    public int hashCode() {
        return Objects.hash(SessionId, Token, State);
    }

    @Override
    public String toString() {
        return "PaymentSession{" +
                "SessionId=" + SessionId +
                ", Token='" + Token + '\'' +
                ", State='" + State + '\'' +
                '}';
    }
}
