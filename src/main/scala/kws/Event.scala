/*
 * A time span with value p that converts to a MongoDB document.
 */
package kws

import scala.math.abs

import com.mongodb.BasicDBObject

case class Event(val start: Float, var end: Float, var p: Float) {
  def toObject = { new BasicDBObject("start", start).append("end", end).append("p", p) }
  /**
   * True when o starts less than 0.1 before or after this event's end.
   */
  def compat(o: Event) = { abs(o.start - end) < 0.1 }
}
