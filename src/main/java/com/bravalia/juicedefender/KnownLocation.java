/*
 * Keeps a remembered place as two Location estimates, raw and fused, with the cell IDs seen there,
 * an agreement counter and accumulated time. New fixes are merged into either estimate by a
 * weighted average based on the stored accuracy and the distance to the fix. A place counts as
 * reliable once 14400000 ms have accumulated and the counter reaches 10, and getConfidence gives a
 * partial score before that. State goes to and from a RandomAccessFile in a fixed field order, and
 * instances sort with the newest fused time first.
 */
package com.bravalia.juicedefender;

import android.location.Location;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class KnownLocation implements Comparable<KnownLocation> {

    private final Location fused;
    private final Location raw;
    /**
     * Kept between 0 and 10; updateCount raises it only on alternating calls.
     */
    private int agreements;
    private int[] cellIds;
    /**
     * Milliseconds spent at this place; 14400000 marks the end of training.
     */
    private long timeAccumulated;

    public KnownLocation(Location rawLocation, Location fusedLocation,
            String rawLabel, String fusedLabel) {
        raw = rawLocation;
        fused = fusedLocation;
        raw.setProvider(rawLabel);
        fused.setProvider(fusedLabel);
        agreements = 0;
        timeAccumulated = 0;
        // Refresh the time associated with this fix.
        fused.setTime(System.currentTimeMillis());
        cellIds = new int[]{};
    }

    /**
     * Reads the fields in exactly the order save writes them, so the two methods must change
     * together. Any IOException, including a corrupt record, is rethrown unchecked.
     */
    public KnownLocation(RandomAccessFile data) {
        try {
            data.seek(0);
            String rawProviderValue = data.readUTF();
            double rawLongitude = data.readDouble();
            double rawLatitude = data.readDouble();
            float rawAccuracy = data.readFloat();
            double fusedLongitude = data.readDouble();
            double fusedLatitude = data.readDouble();
            float fusedAccuracy = data.readFloat();
            long fusedTime = data.readLong();
            agreements = data.readInt();
            String fusedProviderValue = data.readUTF();
            int cellIdCount = data.readInt();
            cellIds = new int[cellIdCount];
            for (int i = 0; i < cellIdCount; i++) {
                cellIds[i] = data.readInt();
            }
            // A record without the trailing time field still loads, with time reset to 0.
            try {
                timeAccumulated = data.readLong();
            } catch (EOFException e) {
                timeAccumulated = 0;
            }
            // Caps stored time at ten times the training threshold and, below, agreements at 10.
            if (timeAccumulated > 144000000L) {
                timeAccumulated = 144000000L;
            }
            // A raw provider of "[UNAVAILABLE]" marks the place unavailable through a fused time
            // of -1.
            if ("[UNAVAILABLE]".equals(rawProviderValue)) {
                fusedTime = -1;
            }
            if (Double.isNaN(fusedLongitude) || Double.isNaN(fusedLatitude)
                    || Float.isNaN(fusedAccuracy) || Double.isNaN(rawLongitude)
                    || Double.isNaN(rawLatitude) || Float.isNaN(rawAccuracy)
                    || rawProviderValue.length() < 8) {
                throw new IOException("Corrupt data");
            }
            raw = new Location(rawProviderValue);
            raw.setLongitude(rawLongitude);
            raw.setLatitude(rawLatitude);
            raw.setAccuracy(rawAccuracy);
            if (fusedProviderValue == null) {
                fusedProviderValue = "[empty]";
            }
            if (fusedProviderValue.length() == 0) {
                fusedProviderValue = "[empty]";
            }
            fused = new Location(fusedProviderValue);
            fused.setLongitude(fusedLongitude);
            fused.setLatitude(fusedLatitude);
            fused.setAccuracy(fusedAccuracy);
            fused.setTime(fusedTime);
            if (agreements > 10) {
                agreements = 10;
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Example: stored accuracy 100 and distance 200 give weight 0.25, which a normal update
     * accepts (below 0.5). The stored point becomes 0.75 of itself plus 0.25 of the new fix, and
     * accuracy becomes 100 × 1.5 + 10 = 160. A forced update needs a weight above 0.5 instead:
     * distance 50 gives weight 1.0 and accuracy 100 × 0.75 − 5 = 70.
     */
    private boolean blend(Location newPoint, boolean isFused,
            boolean forceUpdate) {
        float distance;
        if (isFused) {
            distance = distanceToFused(newPoint);
        } else {
            distance = distanceToRaw(newPoint);
        }
        Location stored = isFused ? fused : raw;
        float accuracy = stored.getAccuracy();
        float weight = accuracy * 0.5f / distance;
        if (!(forceUpdate ? weight > 0.5f : weight < 0.5f)) {
            return false;
        }
        stored.setLongitude(stored.getLongitude() * (0.5f + weight)
                + newPoint.getLongitude() * (0.5f - weight));
        stored.setLatitude(stored.getLatitude() * (0.5f + weight)
                + newPoint.getLatitude() * (0.5f - weight));
        float newAccuracy = accuracy * (0.5f + 0.25f / weight);
        newAccuracy += forceUpdate ? -5 : 10;
        stored.setAccuracy(newAccuracy);
        return true;
    }

    public final float distanceToRaw(Location location) {
        return raw.distanceTo(location);
    }

    public final String getRawProvider() {
        return raw.getProvider();
    }

    /**
     * setLength(0) truncates the file first, so a shorter record leaves no stale bytes behind.
     */
    public final void save(RandomAccessFile stream) {
        try {
            stream.setLength(0);
            stream.writeUTF(raw.getProvider());
            stream.writeDouble(raw.getLongitude());
            stream.writeDouble(raw.getLatitude());
            stream.writeFloat(raw.getAccuracy());
            stream.writeDouble(fused.getLongitude());
            stream.writeDouble(fused.getLatitude());
            stream.writeFloat(fused.getAccuracy());
            stream.writeLong(fused.getTime());
            stream.writeInt(agreements);
            stream.writeUTF(fused.getProvider());
            // Sorting keeps the saved IDs ordered, which the binarySearch in addCellId needs after
            // a reload, since the reading constructor does not sort them.
            Arrays.sort(cellIds);
            stream.writeInt(cellIds.length);
            for (int cell : cellIds) {
                stream.writeInt(cell);
            }
            stream.writeLong(timeAccumulated);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Adds an ID only if it is not already present, returning true when the set grew. The array
     * must stay sorted for binarySearch.
     */
    public final boolean addCellId(int newCellId) {
        if (Arrays.binarySearch(cellIds, newCellId) < 0) {
            int[] grown = new int[cellIds.length + 1];
            System.arraycopy(cellIds, 0, grown, 0, cellIds.length);
            grown[cellIds.length] = newCellId;
            cellIds = grown;
            Arrays.sort(cellIds);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the place was still training before this time was added. Example: 14000000
     * plus 1000000 returns true.
     */
    public final boolean addTime(long deltaTime) {
        boolean training = timeAccumulated < 14400000L;
        timeAccumulated += deltaTime;
        return training;
    }

    /**
     * Does nothing until training ends. An increment is applied only when the count is odd, and a
     * non-increment only when it is even. Example: 4 with false becomes 5 and returns true.
     * Calling false again at 5 returns false, and true then moves it to 6. Going past 10 clamps
     * the count and returns false.
     */
    public final boolean updateCount(boolean increment) {
        if (timeAccumulated < 14400000L) {
            return false;
        }
        boolean shouldApply = agreements % 2 == (increment ? 1 : 0);
        if (shouldApply) {
            agreements++;
        }
        if (agreements > 10) {
            agreements = 10;
            return false;
        }
        return shouldApply;
    }

    public final float distanceToFused(Location location) {
        return fused.distanceTo(location);
    }

    public final KnownLocation resetFusedTime(boolean invalidate) {
        fused.setTime(invalidate ? -1 : System.currentTimeMillis());
        return this;
    }

    public final String getFusedProvider() {
        return fused.getProvider();
    }

    public final boolean isNear(Location location) {
        return fused.distanceTo(location) < fused.getAccuracy();
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public final int[] getCellIds() {
        return cellIds;
    }

    /**
     * The later fused time sorts first, so unavailable places (time -1) come after those with real
     * timestamps.
     */
    public final int compareTo(KnownLocation other) {
        long time = fused.getTime();
        long otherTime = other.fused.getTime();
        if (time < otherTime) {
            return 1;
        } else if (time > otherTime) {
            return -1;
        } else {
            return 0;
        }
    }

    public final boolean isReliable() {
        return timeAccumulated >= 14400000L
                && agreements >= 10;
    }

    public final boolean updateFused(Location location) {
        return blend(location, true, false);
    }

    public final void reset() {
        timeAccumulated = 0;
        agreements = 0;
    }

    public final boolean updateRaw(Location location) {
        return blend(location, false, false);
    }

    /**
     * Example: 4 agreements and 7200000 ms give 20 + 25 = 45. Each half is capped at 50 points.
     */
    public final int getConfidence() {
        if (isReliable()) {
            return 100;
        }
        int result = agreements * 50 / 10;
        result += Math.min((int) (50L * timeAccumulated / 14400000L),
                50);
        return result;
    }

    /**
     * A forced update on both estimates; true if either one moved.
     */
    public final boolean updateBoth(Location location) {
        boolean rawChanged = blend(location, false, true);
        boolean fusedChanged = blend(location, true, true);
        return rawChanged | fusedChanged;
    }

    public final KnownLocation refreshFusedTime() {
        if (!isUnavailable()) {
            fused.setTime(System.currentTimeMillis());
        }
        return this;
    }

    /**
     * Unavailable places are valid without cell IDs; any other place needs at least one.
     */
    public final boolean isValid() {
        return isUnavailable() || cellIds.length > 0;
    }

    public final boolean isCellComplete() {
        return timeAccumulated >= 14400000L;
    }

    public final boolean isUnavailable() {
        return fused.getTime() == -1;
    }

    public final float getRawAccuracy() {
        return raw.getAccuracy();
    }

    public final Location getFused() {
        return fused;
    }

    public final Location getRaw() {
        return raw;
    }

    // Rethrows checked I/O errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
