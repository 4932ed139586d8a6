package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.library.BestLogic
import app.belnevex.vault.library.Segment
import java.util.Random

internal suspend fun loadSegments(dao: LibraryDao, rnd: Random): List<Segment> {
    val heatRows = dao.allHeat()
    val all = loadAllVideos(dao)
    // Heat rows and the videos outside the trash come from two separate queries.
    return BestLogic.build(heatRows, all, rnd = rnd)
}
