package za.co.weldedor.nerosecurity.block.alarm;

import java.util.Locale;
import java.util.Optional;

/**
 * What an alarm does when it fires. Several responses can be active at once.
 */
public enum AlarmResponse {
	/** Pulses the block's powered state. */
	REDSTONE,
	/** Plays the alarm tones at the block. */
	SOUND,
	/** Sets the block's {@code active} state for a while. */
	HIGHLIGHT,
	/** Reports the firing in chat. */
	CHAT,
	/** Asks the installation to enter lockdown. */
	LOCKDOWN;

	/** The saved spelling, also used as the settings key. */
	public String key() {
		// Locale.ROOT keeps keys the same under every default locale. Renaming a constant changes
		// both saved data and translation keys.
		return name().toLowerCase(Locale.ROOT);
	}

	/** Label for the response in the settings. */
	public String translationKey() {
		return "alarm.nerosecurity.response." + key();
	}

	/** Resolves a key back; unknown or {@code null} keys give empty. */
	public static Optional<AlarmResponse> byKey(String key) {
		if (key == null) {
			return Optional.empty();
		}
		// Exact, case-sensitive match against each constant's key.
		for (AlarmResponse response : values()) {
			if (response.key().equals(key)) {
				return Optional.of(response);
			}
		}
		return Optional.empty();
	}
}
