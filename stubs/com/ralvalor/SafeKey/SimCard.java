package com.ralvalor.SafeKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not the vendor's code): the simulated security card that the JNIAPI, SkfApi and
 * covered-card stand-ins work on. No real cryptography.
 * A TF card is present at a storage root while {@code <root>/safekey-card.txt} exists; its first
 * line is the card id (32 hex digits). A card keeps its PINs and files by id while the process
 * lives. Once a card's file is found gone, its handles answer -1 for good.
 */
public class SimCard {
    public static final String CARD_FILE = "safekey-card.txt";
    public static final int ROLE_USER = 1;
    public static final int ROLE_ADMIN = 17;
    public static final int ERR_GONE = -1;
    public static final int ERR_PARAM = -9;
    public static final int ERR_PASSWORD = -10;
    public static final int ERR_LOCKED = -16;
    public static final int ERR_NO_FILE = -20;
    public static final int ERR_FILE_EXISTS = -23;

    private static final Map<String, SimCard> cards = new HashMap<>();
    private static final Map<Long, Handle> handles = new HashMap<>();
    private static long nextHandle = 1;

    public final String id;
    public final Map<Integer, Pin> pins = new HashMap<>();
    /** Card files by id (4 hex digits); the array's length is the file's room. */
    public final Map<String, byte[]> files = new HashMap<>();
    public byte[] label = new byte[0];

    private SimCard(String id) {
        this.id = id;
        pins.put(ROLE_USER, new Pin("111111", 5));
        pins.put(ROLE_ADMIN, new Pin("12345678", 10));
        files.put("0003", new byte[64]);
    }

    public static synchronized SimCard get(String id) {
        SimCard card = cards.get(id.toLowerCase());
        if (card == null) {
            card = new SimCard(id.toLowerCase());
            cards.put(card.id, card);
        }
        return card;
    }

    /** The card at a storage root, or null when there is none. */
    public static SimCard at(String root) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(root, CARD_FILE)))) {
            String id = reader.readLine();
            return id == null ? null : get(id.trim());
        } catch (IOException e) {
            return null;
        }
    }

    /** Opens the card at a storage root: a new handle, or 0 when no card is there. */
    public static synchronized long open(String root) {
        SimCard card = at(root);
        if (card == null) {
            return 0;
        }
        handles.put(nextHandle, new Handle(root, card));
        return nextHandle++;
    }

    /** The card of a handle, or null when the handle is unknown or its card was found gone. */
    public static synchronized SimCard card(long handle) {
        Handle h = handles.get(handle);
        if (h == null || h.gone) {
            return null;
        }
        h.gone = h.card != at(h.root);
        return h.gone ? null : h.card;
    }

    /** The storage roots of the opened cards that are still present. */
    public static synchronized List<String> openedRoots() {
        List<String> roots = new ArrayList<>();
        for (Long handle : handles.keySet()) {
            String root = handles.get(handle).root;
            if (card(handle) != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    public static String fid(byte[] fid) {
        return String.format("%02x%02x", fid[0], fid[1]);
    }

    /** Reads or writes len bytes of a file at pos; 0, else ERR_NO_FILE or ERR_PARAM. */
    public synchronized int io(byte[] fid, int pos, int len, byte[] data, boolean write) {
        byte[] file = files.get(fid(fid));
        if (file == null) {
            return ERR_NO_FILE;
        }
        if (data == null || pos < 0 || len < 0 || pos + len > file.length || len > data.length) {
            return ERR_PARAM;
        }
        if (write) {
            System.arraycopy(data, 0, file, pos, len);
        } else {
            System.arraycopy(file, pos, data, 0, len);
        }
        return 0;
    }

    /** The SM2 private key stored in a file: its first 32 bytes, or null without the file. */
    public synchronized byte[] key(byte[] fid) {
        byte[] file = files.get(fid(fid));
        return file == null ? null : Arrays.copyOf(file, 32);
    }

    /** The plain reversible stand-in for every cipher: data XOR key, repeated over the key. */
    public static byte[] xor(byte[] data, int len, byte[] key) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (data[i] ^ (key.length == 0 ? 0 : key[i % key.length]));
        }
        return out;
    }

    private static class Handle {
        final String root;
        final SimCard card;
        boolean gone;

        Handle(String root, SimCard card) {
            this.root = root;
            this.card = card;
        }
    }

    public static class Pin {
        private byte[] value;
        public final int max;
        public int left;

        Pin(String value, int max) {
            this.value = value.getBytes();
            this.max = max;
            this.left = max;
        }

        /** 0; else the tries left, -10 on the last one, -16 once locked. */
        public synchronized int verify(byte[] pin) {
            if (left == 0) {
                return ERR_LOCKED;
            }
            if (Arrays.equals(value, pin)) {
                left = max;
                return 0;
            }
            return --left == 0 ? ERR_PASSWORD : left;
        }

        public synchronized void set(byte[] pin) {
            value = pin.clone();
            left = max;
        }
    }
}
