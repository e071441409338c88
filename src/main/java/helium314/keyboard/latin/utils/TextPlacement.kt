package helium314.keyboard.latin.utils

/**
 * Recursive-descent evaluator: expressions handle + and -, terms handle *, / and %, and factors
 * handle ^. selectionStart is the read cursor.
 */
internal class TextPlacement {
  lateinit var text: String

  var selectionStart: Int = 0

  /**
   * Reads from the current selectionStart, so set text and reset it to 0 before each call.
   */
  fun parse(): Double  {
    val result: Double = parseExpr()
    skipWs()
    // Leftover input is an error. For "2 3", parsing stops after 2 and then throws.
    if ((selectionStart < text.length)) {
      throw  IllegalArgumentException("Unexpected token at position $selectionStart: '${text.substring(selectionStart)}'")
    }
    return result
  }

  private fun parseExpr(): Double  {
    var result: Double = parseTerm()
    while (true) {
      skipWs()
      if (selectionStart >= text.length) {
        break
      }
      // The loop makes operators left-associative: "8-3-2" evaluates to 3.
      if ((text[selectionStart] != '+') && (text[selectionStart] != '-')) {
        break
      }
      val op: Char = text[selectionStart++]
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
      if (selectionStart >= text.length) {
        break
      }
      if ((text[selectionStart] != '*') && (text[selectionStart] != '/') && (text[selectionStart] != '%')) {
        break
      }
      val op: Char = text[selectionStart++]
      val right: Double = parseFactor()
      when(op) {
        '*' -> {
          result *= right  }
        '/' -> {
          // Only '/' rejects a zero divisor. '%' by zero gives NaN.
          if ((right == 0.0)) {
            throw  IllegalArgumentException("Division by zero")
          }
          result /= right
        }
        '%' -> {
          result %= right  }
      }
    }
    return result
  }

  // '^' is right-associative, so the exponent is parsed recursively
  private fun parseFactor(): Double  {
    // Signs bind tighter than ^, so "-2^2" evaluates to 4.
    var result: Double = parseUnary()
    skipWs()
    if (((selectionStart < text.length) && (text[selectionStart] == '^'))) {
      selectionStart++
      val exp: Double = parseFactor()
      result = Math. pow(result, exp)
    }
    return result
  }

  private fun parseUnary(): Double  {
    skipWs()
    if (selectionStart >= text.length) {
      throw  IllegalArgumentException("Unexpected end of expression")
    }
    if (text[selectionStart] == '-') {
      selectionStart++
      return -parseUnary()
    }
    if (text[selectionStart] == '+') {
      selectionStart++
      return parseUnary()
    }
    skipWs()
    if (selectionStart >= text.length) {
      throw  IllegalArgumentException("Unexpected end of expression")
    }
    if (text[selectionStart] == '(') {
      selectionStart++
      val result: Double = parseExpr()
      skipWs()
      if (((selectionStart >= text.length) || (text[selectionStart] != ')'))) {
        throw  IllegalArgumentException("Expected ')' at position $selectionStart")
      }
      selectionStart++
      return result
    }
    var num: Int = selectionStart
    while (((selectionStart < text.length) && ((text[selectionStart].isDigit()) || (text[selectionStart] == '.')))) {
      selectionStart++
    }
    if ((num == selectionStart)) {
      throw  IllegalArgumentException("Expected number at position $selectionStart")
    }
    return text.substring(num, selectionStart).toDouble()
  }

  private fun skipWs() {
    while (((selectionStart < text.length) && (text[selectionStart].isWhitespace()))) {
      selectionStart++
    }
  }
}
