package cn.ka587.xingling;

final class NativeCareBadgeState {
  final long acknowledged;
  final long newest;
  final int count;

  NativeCareBadgeState(long acknowledgedEventId, long newestEventId,
                       int changes) {
    acknowledged = Math.max(0L, acknowledgedEventId);
    newest = Math.max(0L, newestEventId);
    // Negative ids clamp to 0. No event newer than the acknowledged one means no badge, whatever
    // the count says.
    count = newest <= acknowledged ? 0 : Math.max(0, changes);
  }

  // Ignores updates based on another acknowledged marker or with inconsistent counts
  NativeCareBadgeState accept(long generation, long newestEventId,
                              int changes) {
    // With acknowledged 10: (10, 12, 2) is accepted and (10, 12, 0) is rejected. (10, 10, 0) is
    // accepted and clears the count.
    if (generation != acknowledged || newestEventId < 0 || changes < 0 ||
        (newestEventId > acknowledged) != (changes > 0)) return this;
    return new NativeCareBadgeState(acknowledged, newestEventId, changes);
  }

  NativeCareBadgeState acknowledge() {
    if (count == 0) return this;
    // Both markers move to the newest id. The generation changes, so updates built on the old
    // acknowledged value are then ignored.
    long marker = Math.max(acknowledged, newest);
    return new NativeCareBadgeState(marker, marker, 0);
  }
}
