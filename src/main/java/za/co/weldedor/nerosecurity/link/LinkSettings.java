/*
 * Gathers the values the Link module acts on into one immutable record, which can be built from
 * the live config, from fixed defaults, or as a copy of an existing record with the lockdown
 * fields or the on/off switches replaced.
 */
package za.co.weldedor.nerosecurity.link;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/**
 * An immutable snapshot of the config values the Link module acts on.
 */
record LinkSettings(
    boolean moduleEnabled,
    boolean pushEnabled,
    long cooldownMs,
    int deniedThreshold,
    long deniedWindowMs,
    NeroSecurityConfig.LinkLockdownMode lockdownMode,
    boolean lockdownOffline,
    boolean ackEnabled,
    boolean silenceEnabled,
    boolean loginSummaryEnabled,
    boolean lockdownEnabled,
    boolean auditEnabled,
    int silenceMaxMinutes,
    int maxDevices) {

  /**
   * Reads every config value at the moment of the call; the two second-based values become
   * milliseconds through the long literal 1000L, so a cooldown of 60 seconds gives 60_000 and the
   * product is computed in long arithmetic.
   */
  static LinkSettings fromConfig() {
    return new LinkSettings(
        NeroSecurityConfig.isLinkModuleEnabled(),
        NeroSecurityConfig.isPushNotificationsEnabled(),
        NeroSecurityConfig.pushCooldownSeconds() * 1000L,
        NeroSecurityConfig.pushDeniedThreshold(),
        NeroSecurityConfig.pushDeniedWindowSeconds() * 1000L,
        NeroSecurityConfig.linkLockdownMode(),
        NeroSecurityConfig.isLinkLockdownAllowOffline(),
        NeroSecurityConfig.isLinkActionAckEnabled(),
        NeroSecurityConfig.isLinkActionSilenceEnabled(),
        NeroSecurityConfig.isLoginAlertSummaryEnabled(),
        NeroSecurityConfig.isLockdownEnabled(),
        NeroSecurityConfig.isAuditLogEnabled(),
        NeroSecurityConfig.alarmSilenceMaxMinutes(),
        NeroSecurityConfig.maxDevicesPerInstallation());
  }

  /**
   * Built-in defaults.  Lockdown stays OFF.
   */
  static LinkSettings defaults() {
    // Arguments are positional: module, push, 60 s cooldown, threshold 3, 60 s window, mode OFF,
    // offline false, then ack, silence, login summary, lockdown-enabled and audit all true, 60
    // silence minutes, 256 devices.
    return new LinkSettings(true, true, 60_000L, 3, 60_000L,
        NeroSecurityConfig.LinkLockdownMode.OFF, false, true, true, true, true, true, 60, 256);
  }

  LinkSettings withLockdown(final NeroSecurityConfig.LinkLockdownMode mode, final boolean offline) {
    // Copies every other component unchanged; because the constructor is positional, adding a
    // record component means updating this call and the one in withSwitches.
    return new LinkSettings(this.moduleEnabled, this.pushEnabled, this.cooldownMs, this.deniedThreshold,
        this.deniedWindowMs, mode, offline, this.ackEnabled, this.silenceEnabled,
        this.loginSummaryEnabled, this.lockdownEnabled, this.auditEnabled, this.silenceMaxMinutes,
        this.maxDevices);
  }

  /**
   * Copy with the kill switches replaced, mirroring {@link #withLockdown}.
   */
  LinkSettings withSwitches(final boolean module, final boolean push, final boolean ack,
      final boolean silence, final boolean loginSummary) {
    // Replaces module, push, ack, silence and login-summary flags; lockdownEnabled and
    // auditEnabled are carried over, not switched.
    return new LinkSettings(module, push, this.cooldownMs, this.deniedThreshold,
        this.deniedWindowMs, this.lockdownMode, this.lockdownOffline, ack, silence,
        loginSummary, this.lockdownEnabled, this.auditEnabled, this.silenceMaxMinutes, this.maxDevices);
  }
}
