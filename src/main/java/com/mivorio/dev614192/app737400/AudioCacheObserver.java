package com.mivorio.dev614192.app737400;

/** Only the type of an always-null field in Audio256633. */
class AudioCacheObserver {
}
