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
    private boolean open;

    public interface SCSupported {
        void isSupported(boolean status);
    }

    public void OpenSEService(Context context, SCSupported supported) {
        open = true;
        supported.isSupported(getSimCard() != null);
    }

    public void CloseSEService() {
        open = false;
    }

    public String GetOtiType() {
        return getSimCard() == null ? "" : "SIM";
    }

    /** The covered card while the SE service is open and the card is present, else null. */
    public SimCard getSimCard() {
        String id = System.getProperty(PROPERTY_CARD_ID);
        return open && id != null && !id.isEmpty() ? SimCard.get(id) : null;
    }
}
