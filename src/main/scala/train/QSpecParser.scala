/*
 * Builds named sets of phones from two files. readPATTR must run first: it fills phones and pattr,
 * and Feature, Prefix and Neg read them when an expression is evaluated. readQS then parses each
 * line as "name = expr", evaluates it and stores the resulting set in classes.
 */
package train

import java.util.regex._
import scala.collection.mutable.{Set,HashMap}
import scala.util.parsing.combinator._
import Utils._

trait QSpecParser extends RegexParsers {

  override type Elem = Char

  trait Expr {
    def apply(): Set[String];
  }

  case class Feature(f: String) extends Expr {
    /**
     * HashMap apply throws NoSuchElementException for a feature no phone lists.
     */
    def apply() = pattr(f)
  }

  case class Prefix(pre: String) extends Expr {
    /**
     * Pattern.quote makes pre literal, so "a*" selects every phone starting with "a".
     */
    def apply() = phones.filter(_ matches ("^" + Pattern.quote(pre) + ".*$"))
  }

  case class Neg(expr: Expr) extends Expr {
    def apply() = phones diff expr()
  }

  case class And(ex1: Expr, ex2: Expr) extends Expr {
    def apply() = ex1() & ex2()
  }

  case class Or(ex1: Expr, ex2: Expr) extends Expr {
    def apply() = ex1() union ex2()
  }

  var phones:Set[String] = Set[String]()
  val pattr = HashMap[String, Set[String]]()
  var classes = HashMap[String, Set[String]]()

  def clname : Parser[String] = """[^=()*~|&\s]+""".r ^^ {
    case(w) => w
  }

  def feature : Parser[Feature] = """[^=()*~|&\s]+""".r ^^ {
    case(w) => Feature(w)
  }

  def fstar : Parser[Prefix] =
    feature <~ "*" ^^ {
      case(feature) => Prefix(feature.f)
    }

  def uniexpr : Parser[Expr] = 
    "~" ~> (fstar | feature | paren | uniexpr | binexpr ) ^^ {
      case(expr) => Neg(expr)
    }

  def paren : Parser[Expr] = "(" ~> expr <~ ")"
    
  def binexpr : Parser[Expr] = 
    ((fstar | feature | uniexpr | paren) ~ rep1( ( "&" ~ expr ) | ( "|" ~ expr ))) ^^ {
      case( le ~ opre ) => {
	(le /: opre) {
	  case( acc, op ~ re ) =>
	    if ( op == "|" ) Or(acc, re) else
	      if ( op == "&" ) And(acc, re) else null
	}
      }
    }

  /**
   * fstar is tried before feature so that "a*" is not taken as feature "a" with the "*" left over.
   */
  def expr : Parser[Expr] = ( binexpr | paren | uniexpr | fstar | feature )

  def clazz : Parser[(String, Expr)] = clname ~ "=" ~ expr ^^ {
    case ( n ~ _ ~ e ) => n -> e
  }

  // Lines of the file with '#' comments stripped, blank lines dropped
  def FilteredFL( fn : String ) = 
    FileLines(fn) map { l => l.replaceAll("#.*$","").trim } filter { nol =>
      !( nol matches "^\\s*$" )
    }
    
  def readPATTR( fn : String ) = {
    for { l <- FilteredFL( fn ) } {
      val a = l.split("\\s+")
      assert( a.length >= 1, "Misformatted line in phone-attributes: <" + l + ">" )
      // A phone defined twice fails this assertion.
      assert( !phones(a(0)), "Phone (" + a(0) + ") is already defined in phone-attributes" )
      phones += a(0)
      for ( feat <- a.drop(1) ) {
	pattr.getOrElseUpdate(feat, Set[String]()) += a(0)
      }
    }
  }

  def readQS( fn: String) = {
    for { l <- FilteredFL( fn ) } {
      parseAll(clazz, l) match {
	// Classes hold evaluated sets, not expressions, so they reflect phones as they were when this
	// line was read.
	case Success((name, ex), _) => classes(name) = ex()
	case failure => assert( false,  "Unable to parse q-spec file: " + fn + "\nERROR: " + failure )
      }
    }
  }

}
