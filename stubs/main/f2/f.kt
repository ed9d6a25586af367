// Stand-in for a host app class (obfuscated name) that IgnoreSerialId swaps with
// okhttp3.internal.io.ws2: the same serial fields, so a stream written with one reads as the other.
package f2

import java.io.Serializable

class f(val value: Any?) : Serializable
