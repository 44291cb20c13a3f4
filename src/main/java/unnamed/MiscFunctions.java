/*
 * Evaluates arithmetic and numeric predicate calls. registerFunctions binds each name to an id,
 * and evaluate switches on that id, evaluating the argument forms in order and converting each
 * with toNumber. Arithmetic goes through combine and ordering through compare. Both use int
 * arithmetic when both operands are NumberValue and float otherwise, so from the first float
 * operand on a result is a FloatValue.
 */
package unnamed;

/**
 * Numbers and comparisons: integers stay integers, a float argument makes
 * the result a float.
 */
public final class MiscFunctions extends SpecialForm
{
   // the operations of combine; ADD to DIVIDE are also the ids of + - * /
   private static final int ADD = 0;
   private static final int SUBTRACT = 1;
   private static final int MULTIPLY = 2;
   private static final int DIVIDE = 3;
   private static final int MODULO = 4;

   /**
    * These ids must match the case labels in evaluate.
    */
   public final void registerFunctions(SystemContext context)
   {
      defineSpecial(context, "+", 0);
      defineSpecial(context, "-", 1);
      defineSpecial(context, "*", 2);
      defineSpecial(context, "/", 3);
      defineSpecial(context, "mod", 4);
      defineSpecial(context, "=", 5);
      defineSpecial(context, "/=", 6);
      defineSpecial(context, "<", 7);
      defineSpecial(context, ">", 8);
      defineSpecial(context, "<=", 9);
      defineSpecial(context, ">=", 10);
      defineSpecial(context, "1+", 11);
      defineSpecial(context, "1-", 12);
      defineSpecial(context, "min", 13);
      defineSpecial(context, "max", 14);
      defineSpecial(context, "abs", 15);
      defineSpecial(context, "numberp", 16);
      defineSpecial(context, "zerop", 17);
      defineSpecial(context, "float", 18);
      defineSpecial(context, "truncate", 19);
   }

   protected final Value evaluate(Procedure procedure, Pair args, Environment env, Environment outerEnv)
   {
      int id = procedure.id;
      switch (id)
      {
         case 0: 
         case 2: 
         {
            // (+ <number>*), (* <number>*)
            NumericExpression result = new NumberValue(id == 0 ? 0 : 1);
            // Starting from the identity makes (+) give 0 and (*) give 1; for (+ 1 2.5) the sum is
            // the integer 1, then the float 3.5.
            while (args != nilValue) {
               result = MiscFunctions.combine(result, toNumber(evalBody(args, env)), id);
               args = args.getCdr();
            }
            return result;
         }
         case 1: 
         case 3: 
         {
            // (- <number> <number>*), (/ <number> <number>*): with one argument, the negation or the inverse
            NumericExpression result = toNumber(evalBody(args, env));
            Pair rest = args.getCdr();
            // A single argument is combined with the identity as first operand: (- 5) is 0 - 5 =
            // -5, and (/ 4) is 1 / 4 = 0 in integer division while (/ 4.0) is 0.25.
            if (rest == nilValue) {
               return MiscFunctions.combine(new NumberValue(id == 1 ? 0 : 1), result, id);
            }
            while (rest != nilValue) {
               result = MiscFunctions.combine(result, toNumber(evalBody(rest, env)), id);
               rest = rest.getCdr();
            }
            return result;
         }
         case 4: 
         {
            // (mod <number> <divisor>): the remainder has the sign of the divisor
            NumericExpression number = toNumber(evalBody(args, env));
            return MiscFunctions.combine(number, toNumber(evalBody(args.getCdr(), env)), MODULO);
         }
         case 5: 
         case 7: 
         case 8: 
         case 9: 
         case 10: 
         {
            // (= <number>+), (< <number>+) ...: true when each neighbour pair holds
            NumericExpression previous = toNumber(evalBody(args, env));
            Pair rest = args.getCdr();
            boolean holds = true;
            // Every argument is evaluated even after a pair fails, since holds is only and-ed; a
            // single argument leaves holds true, and (< 1 2 2) fails on the pair 2, 2.
            while (rest != nilValue) {
               NumericExpression next = toNumber(evalBody(rest, env));
               int order = MiscFunctions.compare(previous, next);
               switch (id) {
                  case 5: holds &= order == 0; break;
                  case 7: holds &= order < 0; break;
                  case 8: holds &= order > 0; break;
                  case 9: holds &= order <= 0; break;
                  case 10: holds &= order >= 0; break;
               }
               // Each argument is evaluated once and carried forward as the left side of the next
               // pair.
               previous = next;
               rest = rest.getCdr();
            }
            if (holds) {
               return trueValue;
            }
            return nilValue;
         }
         case 6: 
         {
            // (/= <number>+): true when no two numbers are equal
            int count = 0;
            // Counting first lets all arguments be evaluated in order before any comparison; every
            // pair is then checked, not only neighbours, so (/= 1 2 1) is nil.
            for (Pair rest = args; rest != nilValue; rest = rest.getCdr()) {
               ++count;
            }
            NumericExpression[] numbers = new NumericExpression[count];
            for (int i = 0; i < count; ++i) {
               numbers[i] = toNumber(evalBody(args, env));
               args = args.getCdr();
            }
            for (int i = 0; i < count; ++i) {
               for (int j = i + 1; j < count; ++j) {
                  if (MiscFunctions.compare(numbers[i], numbers[j]) == 0) {
                     return nilValue;
                  }
               }
            }
            return trueValue;
         }
         case 11: 
         case 12: 
         {
            // (1+ <number>), (1- <number>)
            NumericExpression number = toNumber(evalBody(args, env));
            // An integer stays an integer: (1+ 4) is 5, while (1- 2.5) is 1.5.
            return MiscFunctions.combine(number, new NumberValue(1), id == 11 ? ADD : SUBTRACT);
         }
         case 13: 
         case 14: 
         {
            // (min <number>+), (max <number>+): the smallest or largest argument
            NumericExpression result = toNumber(evalBody(args, env));
            for (Pair rest = args.getCdr(); rest != nilValue; rest = rest.getCdr()) {
               NumericExpression next = toNumber(evalBody(rest, env));
               // Only a strict improvement replaces the result, so ties keep the earlier argument
               // and its type: (min 1 1.0) returns the integer 1.
               int order = MiscFunctions.compare(next, result);
               if (id == 13 ? order < 0 : order > 0) {
                  result = next;
               }
            }
            return result;
         }
         case 15: 
         {
            // (abs <number>)
            NumericExpression number = toNumber(evalBody(args, env));
            if (MiscFunctions.compare(number, new NumberValue(0)) < 0) {
               // Negating as 0 - number keeps the number's type.
               return MiscFunctions.combine(new NumberValue(0), number, SUBTRACT);
            }
            return number;
         }
         case 16: 
         {
            if (evalBody(args, env) instanceof NumericExpression) {
               return trueValue;
            }
            return nilValue;
         }
         case 17: 
         {
            // Comparing as a float makes both 0 and 0.0 count as zero.
            if (toNumber(evalBody(args, env)).toFloat() == 0) {
               return trueValue;
            }
            return nilValue;
         }
         case 18: 
         {
            // (float <number>): the number as a float
            return new FloatValue(toNumber(evalBody(args, env)).toFloat());
         }
         case 19: 
         {
            // (truncate <number>): the integer part, toward zero
            NumericExpression number = toNumber(evalBody(args, env));
            // An integer is returned unchanged; a float is cast to int, which truncates toward
            // zero, so -2.7 gives -2.
            if (number instanceof NumberValue) {
               return number;
            }
            return new NumberValue((int)number.toFloat());
         }
      }
      throw undefinedFunction(procedure);
   }

   /** Applies an arithmetic operation; integer operands give an integer (division truncates). */
   private static NumericExpression combine(NumericExpression first, NumericExpression second, int operation)
   {
      // The int path follows Java int rules: results wrap on overflow, and integer division by
      // zero throws ArithmeticException, whereas the float path gives an infinity or NaN.
      if (first instanceof NumberValue && second instanceof NumberValue) {
         int x = ((NumberValue)first).value;
         int y = ((NumberValue)second).value;
         switch (operation) {
            case ADD: return new NumberValue(x + y);
            case SUBTRACT: return new NumberValue(x - y);
            case MULTIPLY: return new NumberValue(x * y);
            case DIVIDE: return new NumberValue(x / y);
         }
         // Reached for MODULO and any other operation value. Java's % takes the dividend's sign,
         // so a nonzero remainder of the wrong sign is shifted by y: -7 mod 3 is -1 + 3 = 2, and 7
         // mod -3 is 1 - 3 = -2.
         int remainder = x % y;
         if (remainder != 0 && (remainder < 0) != (y < 0)) {
            remainder += y;
         }
         return new NumberValue(remainder);
      }
      float x = first.toFloat();
      float y = second.toFloat();
      switch (operation) {
         case ADD: return new FloatValue(x + y);
         case SUBTRACT: return new FloatValue(x - y);
         case MULTIPLY: return new FloatValue(x * y);
         case DIVIDE: return new FloatValue(x / y);
      }
      // Flooring the quotient gives the same divisor-sign result: -7.0 mod 3.0 is -7 - 3 *
      // floor(-2.33) = -7 + 9 = 2.
      return new FloatValue((float)(x - y * Math.floor(x / y)));
   }

   private static int compare(NumericExpression first, NumericExpression second)
   {
      if (first instanceof NumberValue && second instanceof NumberValue) {
         int x = ((NumberValue)first).value;
         int y = ((NumberValue)second).value;
         return x < y ? -1 : x > y ? 1 : 0;
      }
      // Mixed operands are compared as floats, so the integer 1 and the float 1.0 compare equal.
      float x = first.toFloat();
      float y = second.toFloat();
      return x < y ? -1 : x > y ? 1 : 0;
   }
}
