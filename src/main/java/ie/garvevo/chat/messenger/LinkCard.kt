/*
 * A link preview: title, description (possibly empty) and an optional thumbnail.
 */
package ie.garvevo.chat.messenger

import android.graphics.Bitmap

class LinkCard(val title: String, val description: String, val image: Bitmap?)
