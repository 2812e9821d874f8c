package com.lanbemex.model;

import android.content.Context;

import com.ralvalor.SafeKey.SimCard;

/**
 * Stand-in (not the vendor's code) for the TMC library's SE service that reaches the covered
 * card on the SIM: the covered card is present while system property lanbemex.card.id holds its
 * id; it is then a simulated card of com.ralvalor.SafeKey.SimCard.
 */
public class Card {
    public static final String PROPERTY_CARD_ID = "lanbemex.card.id";
    public static final int ERR_SE_CLOSED = -100;
    private String openedId;

    public interface SCSupported {
        void isSupported(boolean status);
    }

    public void OpenSEService(Context context, SCSupported supported) {
        openedId = System.getProperty(PROPERTY_CARD_ID);
        supported.isSupported(getSimCard() != null);
    }

    public void CloseSEService() {
        openedId = null;
    }

    public String GetOtiType() {
        return getSimCard() == null ? "" : "SIM";
    }

    /**
     * The covered card while the SE service is open on it and it is present, else null: a session
     * answers ERR_SE_CLOSED once its card is gone or changed, until the service is opened again.
     */
    public SimCard getSimCard() {
        String id = System.getProperty(PROPERTY_CARD_ID);
        return id != null && !id.isEmpty() && id.equals(openedId) ? SimCard.get(id) : null;
    }
}
