package ie.garvevo.chat.messenger

// An attached media item: its title, raw JSON and MIME type.
class MediaItem(val title: String, val json: String, val mime: String)
