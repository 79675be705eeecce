package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KMutableProperty0

/** Stores this in [field] and returns it. */
fun <T> T.setField(field: KMutableProperty0<T?>): T {
  field.set(this)
  return this
}
