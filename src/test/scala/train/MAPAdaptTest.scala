/*
 * Runs two MAP-adaptation iterations with the dictionary on the shared fixture, then checks the
 * models through MPETrainTest.check.
 */
package train

import org.junit.Test
import Utils._

class MAPAdaptTest {
  @Test def mapAdapt() {
    val (dir, in, _) = MPETrainTest.fixture("map")
    MPETrainTest.check(dir, driver.runMetaPipeDescriptor(s"""1 = 0 :> train.MAPAdapt[stage="map", iterations=2,
      use-dictionary=true, outdir="${dir / "m"}"]""", in), "map")
  }
}
