/*
 * Returns the video and tag lists unchanged as one pair so they travel together.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity

private fun combineVideosAndTags(
  videos: List<VideoEntity>,
  tags: List<TagEntity>,
): Pair<List<VideoEntity>, List<TagEntity>> {
  return Pair(videos, tags)
}
