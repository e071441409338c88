/*
 * Evaluates an arithmetic string to a Double by recursive descent, where each precedence level
 * calls the next tighter one and all of them advance the shared position cursor through text.
 * Parentheses re-enter parseExpr, so nesting is limited only by the call stack, and parse rejects
 * any input left over once the top-level expression ends.
 */
package helium314.keyboard.latin.utils

/**
 * Recursive-descent evaluator: expressions handle + and -, terms handle *, / and %, and factors
 * handle ^. position is the read cursor.
 */
internal class ExpressionEvaluator {
  /**
   * Must be assigned before parse is called; reading an unassigned lateinit property throws.
   */
  lateinit var text: String

  var position: Int = 0

  /**
   * Reads from the current position, so set text and reset it to 0 before each call.
   */
  fun parse(): Double  {
    val result: Double = parseExpr()
    // Trailing whitespace is skipped so that "2 + 3 " is accepted, while leftover input such as
    // the ")" in "2)" throws.
    skipWs()
    if (position < text.length) {
      throw IllegalArgumentException("Unexpected token at position $position: '${text.substring(position)}'")
    }
    return result
  }

  private fun parseExpr(): Double  {
    var result: Double = parseTerm()
    while (true) {
      skipWs()
      if (position >= text.length) {
        break
      }
      if (text[position] != '+' && text[position] != '-') {
        break
      }
      // The operator is consumed before the right term is parsed, and the loop folds from the
      // left, so "8-3-2" gives (8-3)-2 = 3.0.
      val op: Char = text[position++]
      val right: Double = parseTerm()
      when(op) {
        '+' -> {
          result += right  }
        '-' -> {
          result -= right  }
      }
    }
    return result
  }

  private fun parseTerm(): Double  {
    var result: Double = parseFactor()
    while (true) {
      skipWs()
      if (position >= text.length) {
        break
      }
      if (text[position] != '*' && text[position] != '/' && text[position] != '%') {
        break
      }
      val op: Char = text[position++]
      val right: Double = parseFactor()
      when(op) {
        '*' -> {
          result *= right  }
        '/' -> {
          // Division by an exact zero throws instead of yielding infinity.
          if (right == 0.0) {
            throw IllegalArgumentException("Division by zero")
          }
          result /= right
        }
        '%' -> {
          // This is the Double remainder, which keeps the dividend's sign: "-7 % 3" gives -1.0.
          result %= right  }
      }
    }
    return result
  }

  // '^' is right-associative, so the exponent is parsed recursively
  private fun parseFactor(): Double  {
    var result: Double = parseUnary()
    skipWs()
    if (position < text.length && text[position] == '^') {
      position++
      val exp: Double = parseFactor()
      // "2^3^2" gives 2^9 = 512.0. The base comes from parseUnary, so a leading minus binds
      // tighter: "-2^2" gives 4.0.
      result = Math.pow(result, exp)
    }
    return result
  }

  private fun parseUnary(): Double  {
    skipWs()
    if (position >= text.length) {
      throw IllegalArgumentException("Unexpected end of expression")
    }
    // Signs may repeat through recursion, so "--3" gives 3.0.
    if (text[position] == '-') {
      position++
      return -parseUnary()
    }
    if (text[position] == '+') {
      position++
      return parseUnary()
    }
    skipWs()
    if (position >= text.length) {
      throw IllegalArgumentException("Unexpected end of expression")
    }
    // A parenthesis restarts at the lowest precedence and must be closed before the factor ends.
    if (text[position] == '(') {
      position++
      val result: Double = parseExpr()
      skipWs()
      if (position >= text.length || text[position] != ')') {
        throw IllegalArgumentException("Expected ')' at position $position")
      }
      position++
      return result
    }
    val start: Int = position
    while (position < text.length && (text[position].isDigit() || text[position] == '.')) {
      position++
    }
    if (start == position) {
      throw IllegalArgumentException("Expected number at position $position")
    }
    return text.substring(start, position).toDouble()
  }

  private fun skipWs() {
    while (position < text.length && text[position].isWhitespace()) {
      position++
    }
  }
}
