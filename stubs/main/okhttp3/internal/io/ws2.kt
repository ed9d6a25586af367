// Stand-in for a host app class (obfuscated name) that IgnoreSerialId swaps with f2.f: the same
// serial fields, so a stream written with one reads as the other.
package okhttp3.internal.io

import java.io.Serializable

class ws2(val value: Any?) : Serializable
