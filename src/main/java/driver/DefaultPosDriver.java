package driver;

import android.os.Bundle;

import com.crestwavetech.multipos.Mode;

import java.util.List;

/**
 * Дефолтная заглушка для двайверов, которые не поддерживают какой-то из методов.
 * Не используют методы, которые эта заглушка перезаписала.
 */
abstract class DefaultPosDriver implements PosDriver {

    @Override
    public boolean setMode(Mode mode) {
        return false;
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public List getDevices() {
        return null;
    }

    @Override
    public void setOptions(Bundle options) {} // SkyPos only now
}
