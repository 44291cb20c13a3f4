/*
 * Implements the built-in forms and primitive functions of a small Lisp interpreter.
 * registerSpecialForms binds each name to a numeric id, and evaluate switches on that id to run
 * it. env is the environment that ordinary function arguments are evaluated in, and parent is the
 * one where bodies run and globals are reached through getGlobal. The static helpers do the
 * looping, binding, backquote and apply work, and each tests truth against the shared nilValue
 * marker.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class LispInterpreter extends SpecialForm {
   /**
    * Created once, so case can match an otherwise key by identity.
    */
   private static final LispSymbol otherwiseSymbol = NodeRegistry.getOrCreate("otherwise");

   /**
    * Each id here must match a case label in evaluate. Ids 44 and 45 reuse the names symbol-value
    * and symbol-function but are registered as setf expanders, so reading and writing the same
    * place go to different cases.
    */
   public final void registerSpecialForms(SystemContext context) {
      this.defineMacro(context, "defun", 0);
      this.defineMacro(context, "defmacro", 1);
      this.defineMacro(context, "lambda", 2);
      this.defineMacro(context, "defvar", 3);
      this.defineMacro(context, "defsetf", 4);
      this.defineMacro(context, "setf", 5);
      this.defineMacro(context, "when", 6);
      this.defineMacro(context, "unless", 7);
      this.defineMacro(context, "prog1", 8);
      this.defineMacro(context, "progn", 9);
      this.defineMacro(context, "do*", 10);
      this.defineMacro(context, "dolist", 11);
      this.defineMacro(context, "dotimes", 12);
      this.defineMacro(context, "while", 13);
      this.defineMacro(context, "and", 14);
      this.defineMacro(context, "or", 15);
      this.defineMacro(context, "let", 16);
      this.defineMacro(context, "let*", 17);
      this.defineMacro(context, "if", 18);
      this.defineMacro(context, LispSymbol.QUASIQUOTE.getName(), 21);
      this.defineMacro(context, LispSymbol.UNQUOTE.getName(), 22);
      this.defineMacro(context, LispSymbol.UNQUOTE_SPLICING.getName(), 23);
      this.defineMacro(context, LispSymbol.QUOTE.getName(), 24);
      this.defineMacro(context, "case", 19);
      this.defineMacro(context, "cond", 20);
      this.defineSpecial(context, "not", 25);
      this.defineSpecial(context, "eval", 26);
      this.defineSpecial(context, "boundp", 27);
      this.defineSpecial(context, "find-symbol", 28);
      this.defineSpecial(context, "symbol-value", 29);
      this.defineSpecial(context, "symbol-function", 30);
      this.defineSpecial(context, "funcall", 33);
      this.defineSpecial(context, "eq", 35);
      this.defineSpecial(context, "eql", 36);
      this.defineSpecial(context, "equal", 37);
      this.defineSpecial(context, "apply", 34);
      this.defineSpecial(context, "print", 38);
      this.defineSpecial(context, "time", 39);
      this.defineSpecial(context, "decode-universal-time", 40);
      this.defineSpecial(context, "encode-universal-time", 41);
      this.defineSpecial(context, "gensym", 31);
      this.defineSpecial(context, "make-symbol", 32);
      this.defineSpecial(context, "atom", 42);
      this.defineSpecial(context, "fmakunbound", 43);
      this.defineSetfSpecial(context, "symbol-value", 44);
      this.defineSetfSpecial(context, "symbol-function", 45);
   }

   // ids are the ones given in registerSpecialForms
   protected final Value evaluate(Procedure special, Pair args, Environment env, Environment parent) {
      // id is kept in a variable so the paired cases, such as 14/15 and 16/17, can choose their
      // variant from it.
      int id;
      switch(id = special.id) {
      // The template is expanded in parent, so unquoted parts see the bindings where the backquote
      // appears.
      case 21:
         return expandBackquote(bodyOf(args), parent);
      // Both evaluate their single argument; expandBackquote reaches them by applying a whole
      // (unquote x) or (unquote-splicing x) form.
      case 22:
      case 23:
         return evalBody(args, parent);
      case 24:
         return bodyOf(args);
      // The closure captures parent, so its free variables resolve in the environment where the
      // lambda form was evaluated.
      case 2: {
         // lambda
         Value params = bodyOf(args);
         Pair body = args.getCdr();
         return new Closure(toList(params), body, parent);
      }
      // Both always store into the global function table, even when evaluated inside a let, and
      // both return the name. A non-symbol name fails the cast with ClassCastException.
      case 0:
      case 1: {
         // defun / defmacro
         boolean isFunction = id == 0;
         LispSymbol name = (LispSymbol)bodyOf(args);
         Pair rest = args.getCdr();
         Pair params = toList(bodyOf(rest));
         Pair body = rest.getCdr();
         Owner function = isFunction ? new Closure(name, params, body, parent) : new Macro(name, params, body, parent);
         parent.getGlobal().defineFunction(name, function);
         return name;
      }
      case 3: {
         // defvar: only sets the value while the symbol is unbound
         LispSymbol name = (LispSymbol)bodyOf(args);
         Pair rest = args.getCdr();
         // lookupValue gives null, not nil, for an unbound symbol. A variable already bound to nil
         // therefore keeps its value, and the init form is evaluated only when it is stored.
         if(parent.lookupValue(name) == null) {
            parent.assign(name, evalBody(rest, parent));
         }

         return name;
      }
      case 6: {
         // when
         Value test = evalBody(args, parent);
         Pair body = args.getCdr();
         if(test != nilValue) {
            return evalProgn(parent, body);
         }

         return nilValue;
      }
      case 7: {
         // unless
         Value test = evalBody(args, parent);
         Pair body = args.getCdr();
         if(test == nilValue) {
            return evalProgn(parent, body);
         }

         return nilValue;
      }
      case 8: {
         // prog1
         Value first = evalBody(args, parent);
         // The remaining forms run only for their effects, after the first value has been
         // captured.
         evalProgn(parent, args.getCdr());
         return first;
      }
      case 9:
         return evalProgn(parent, args);
      case 10:
         return evalDoStar(args, parent);
      case 11:
         return evalDolist(args, parent);
      case 12:
         return evalDotimes(args, parent);
      // The test form is kept unevaluated and applied again before each pass; the loop itself
      // always yields nil.
      case 13: {
         // while
         Value test = bodyOf(args);
         Pair body = args.getCdr();
         while(test.apply(parent) != nilValue) {
            evalProgn(parent, body);
         }

         return nilValue;
      }
      case 14:
      case 15:
         return evalAndOr(args, parent, id == 14);
      case 16:
      case 17:
         return evalLet(args, parent, id == 17);
      case 18: {
         // if
         Value test = evalBody(args, parent);
         Pair rest = args.getCdr();
         // thenForm is null when the if has only a test, and that is an error only when the test
         // comes out true.
         Value thenForm = rest != nilValue ? bodyOf(rest) : null;
         Pair elseForms = rest.getCdr();
         if(test != nilValue) {
            if(thenForm != null) {
               return thenForm.apply(parent);
            }

            throw new IllegalStateException("'if' has no 'then' statement.");
         }

         // Only the first else form is evaluated; any further ones are ignored.
         return bodyOf(elseForms).apply(parent);
      }
      case 19:
         return evalCase(args, parent);
      case 20:
         return evalCond(args, parent);
      case 43:
         // The argument is evaluated in env, but the function binding is removed through parent.
         return parent.unbindFunction(toSymbol(evalBody(args, env)));
      // funcall and apply share one routine; the flag tells it whether to spread the last argument
      // as a list.
      case 34:
      case 33:
         return evalApply(args, env, parent, id == 34);
      case 31: {
         // gensym, with an optional string prefix
         Value prefix;
         // Any argument that is not a string gives a symbol with no prefix.
         if(!((prefix = evalBody(args, env)) instanceof StringValue)) {
            return NodeRegistry.gensym();
         }

         return NodeRegistry.gensym(((StringValue)prefix).text);
      }
      case 26:
         // The argument is evaluated once in env to produce a form, and that form is evaluated
         // again in parent.
         return evalBody(args, env).apply(parent);
      case 27: {
         // boundp
         Value symbol = evalBody(args, env);
         // Lookup goes through getGlobal rather than parent, and a symbol counts as unbound only
         // when that lookup gives null.
         if(parent.getGlobal().lookupValue(toSymbol(symbol)) != null) {
            return trueValue;
         }

         return nilValue;
      }
      case 25:
         if(evalBody(args, env) != nilValue) {
            return nilValue;
         }

         return trueValue;
      case 36: {
         // eql: numbers compare by value, everything else by identity
         Value first = evalBody(args, env);
         Value second = evalBody(args.getCdr(), env);
         // Two numbers are compared with equals, so two distinct number objects holding 2 are eql.
         // Two equal strings are eql only when they are the same object.
         if(first instanceof NumericExpression && second instanceof NumericExpression) {
            if(first.equals(second)) {
               return trueValue;
            }

            return nilValue;
         }

         if(first == second) {
            return trueValue;
         }

         return nilValue;
      }
      // eq is pure identity, even for numbers.
      case 35:
         if(evalBody(args, env) == evalBody(args.getCdr(), env)) {
            return trueValue;
         }

         return nilValue;
      case 37:
         if(evalBody(args, env).equals(evalBody(args.getCdr(), env))) {
            return trueValue;
         }

         return nilValue;
      case 29: {
         // symbol-value
         Value symbol = evalBody(args, env);
         Value value;
         // An unbound symbol yields nil here rather than an error.
         if((value = parent.getGlobal().lookupValue(toSymbol(symbol))) != null) {
            return value;
         }

         return nilValue;
      }
      // The first element of the unevaluated place list is evaluated in parent to name the symbol.
      // The value is then evaluated in parent and stored through getGlobal.
      case 44: {
         // (setf (symbol-value ...) value)
         LispSymbol symbol = toSymbol(toList(bodyOf(args)).getCar().apply(parent));
         Value value = evalBody(args.getCdr(), parent);
         parent.getGlobal().setLocal(symbol, value);
         return value;
      }
      case 30: {
         // symbol-function
         Value symbol = evalBody(args, env);
         Owner function;
         if((function = parent.getGlobal().findFunction(toSymbol(symbol))) != null) {
            return function;
         }

         return nilValue;
      }
      case 45: {
         // (setf (symbol-function ...) function)
         LispSymbol symbol = toSymbol(toList(bodyOf(args)).getCar().apply(parent));
         // A value that is not a function object fails the cast with ClassCastException.
         Owner function = (Owner)evalBody(args.getCdr(), parent);
         parent.getGlobal().defineFunction(symbol, function);
         return function;
      }
      case 32:
         return NodeRegistry.getOrCreate(toText(evalBody(args, env)).text);
      case 28: {
         // find-symbol
         LispSymbol found;
         // A name with no matching symbol gives nil, not null.
         if((found = NodeRegistry.findSymbol(toText(evalBody(args, env)).text)) != null) {
            return found;
         }

         return nilValue;
      }
      case 38: {
         Value value = evalBody(args, env);
         // A newline and a space come before the value, and the value is returned so print can
         // wrap any expression.
         System.out.print("\n " + value);
         return value;
      }
      case 5: {
         // setf: place/value pairs, the value forms are passed unevaluated
         Pair rest = args;
         Value result = nilValue;
         while(rest != nilValue) {
            Value place = bodyOf(rest);
            Pair next;
            if((next = rest.getCdr()) == nilValue) {
               throw new IllegalStateException("Odd number of args to setf.");
            }

            Value value = bodyOf(next);
            rest = next.getCdr();
            // Pairs are stored left to right and the last store's value is returned. For (setf a 1
            // b), a is set before the odd count is detected and the exception is thrown.
            result = parent.setf(place, value);
         }

         return result;
      }
      case 42:
         // Only ConsCellImpl instances count as conses; any other value is reported as an atom.
         if(evalBody(args, env) instanceof ConsCellImpl) {
            return nilValue;
         }

         return trueValue;
      case 4: {
         // defsetf
         LispSymbol name = (LispSymbol)bodyOf(args);
         Pair rest = args.getCdr();
         Value lambdaList = bodyOf(rest);
         Pair rest2 = rest.getCdr();
         Value storeVars = bodyOf(rest2);
         Pair body = rest2.getCdr();
         // Long form: the expander's parameter list has the whole lambda list as its first
         // element, followed by the store variables.
         if(body != nilValue) {
            parent.defineSetf(name, new ConsCellImpl(lambdaList, (Pair)storeVars), body, parent);
         } else {
            // short form: two generated parameters feed a backquoted call to the updater
            Value updater = lambdaList;
            LispSymbol argsSymbol = NodeRegistry.gensym();
            LispSymbol valueSymbol = NodeRegistry.gensym();
            ConsCellImpl params = new ConsCellImpl(argsSymbol, new ConsCellImpl(valueSymbol));
            ConsCellImpl template = new ConsCellImpl(new ConsCellImpl(LispSymbol.UNQUOTE_SPLICING, new ConsCellImpl(argsSymbol)), new ConsCellImpl(new ConsCellImpl(LispSymbol.UNQUOTE, new ConsCellImpl(valueSymbol))));
            ConsCellImpl call = new ConsCellImpl(updater, template);
            ConsCellImpl expansion = new ConsCellImpl(LispSymbol.QUASIQUOTE, new ConsCellImpl(call));
            parent.defineSetf(name, params, new ConsCellImpl(expansion), parent);
         }

         return name;
      }
      case 40: {
         // decode-universal-time
         int seconds = toInteger(evalBody(args, env)).value;
         Value timeZone = evalBody(args.getCdr(), env);
         String timeZoneString = timeZone != nilValue ? toText(timeZone).text : null;
         TimeZone zone = timeZoneString != null ? TimeZone.getTimeZone(timeZoneString) : TimeZone.getDefault();
         Calendar cal = Calendar.getInstance(zone);
         cal.setTime(new Date(seconds * 1000L));
         // The list is built backwards with push and then reversed, giving (sec min hour date
         // month year day-of-week nil zone-id).
         Pair decoded = new ConsCellImpl(new NumberValue(cal.get(Calendar.SECOND)));
         decoded.push(new NumberValue(cal.get(Calendar.MINUTE)));
         decoded.push(new NumberValue(cal.get(Calendar.HOUR_OF_DAY)));
         decoded.push(new NumberValue(cal.get(Calendar.DATE)));
         // Calendar months are zero-based, so January becomes 1.
         decoded.push(new NumberValue(cal.get(Calendar.MONTH) + 1));
         decoded.push(new NumberValue(cal.get(Calendar.YEAR)));
         // Calendar numbers Sunday 1 through Saturday 7, so Monday (2) maps to (2 + 5) % 7 = 0 and
         // Sunday (1) maps to 6.
         decoded.push(new NumberValue((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
         decoded.push(nilValue);
         decoded.push(new StringValue(zone.getID()));
         return decoded.reverse();
      }
      case 41:
         return encodeUniversalTime(args, env);
      case 39:
         // The seconds since 1970 are truncated to an int.
         return new NumberValue((int)(System.currentTimeMillis() / 1000L));
      default:
         throw undefinedFunction(special);
      }
   }

   /**
    * (dotimes (i 3 r) body) runs body with i set to 0, 1 and 2 in a forked environment, leaves i
    * at 3, then evaluates r there. The count is evaluated once in parent; zero or less skips the
    * body, and with no result form the value is nil.
    */
   private static Value evalDotimes(Pair args, Environment parent) {
      Pair var = toList(bodyOf(args));
      Pair body = args.getCdr();
      LispSymbol varSymbol = toSymbol(var.getCar());
      int count = toInteger(var.getCdr().getCar().apply(parent)).value;
      Environment env = parent.fork();
      env.setLocal(varSymbol, new NumberValue(0));
      int i = 0;

      while(i < count) {
         evalProgn(env, body);
         env.assign(varSymbol, new NumberValue(++i));
      }

      return var.size() > 2 ? var.getCdr().getCdr().getCar().apply(env) : nilValue;
   }

   /**
    * For let, every init form is evaluated in the outer env, so in (let ((a 1) (b a)) ...) b sees
    * the outer a. For let*, init forms are evaluated in child, where a is already 1. A bare symbol
    * is bound to nil, and any other kind of entry is skipped.
    */
   private static Value evalLet(Pair args, Environment env, boolean star) {
      Pair defs = toList(bodyOf(args));
      Pair body = args.getCdr();
      Environment child = env.fork();

      while(defs != nilValue) {
         Value def = defs.getCar();
         if(def instanceof Pair) {
            Pair binding = (Pair)def;
            Environment letEnv = star ? child : env;
            LispSymbol sym = (LispSymbol)binding.getCar();
            Value value = binding.getCdr().getCar().apply(letEnv);
            child.setLocal(sym, value);
         } else if(def instanceof LispSymbol) {
            LispSymbol symbol = (LispSymbol)def;
            child.setLocal(symbol, nilValue);
         }

         defs = defs.getCdr();
      }

      return evalProgn(child, body);
   }

   /**
    * An empty and gives true and an empty or gives nil. Otherwise the last evaluated value is
    * returned, and evaluation stops at the first nil for and or the first non-nil value for or.
    */
   private static Value evalAndOr(Pair args, Environment parent, boolean and) {
      Value result = (and ? trueValue : nilValue);

      while(args != nilValue) {
         result = evalBody(args, parent);
         args = args.getCdr();
         if(and && result == nilValue) {
            return nilValue;
         }

         if(!and && result != nilValue) {
            return result;
         }
      }

      return result;
   }

   /**
    * An empty body gives nil; otherwise the value of the last form is returned.
    */
   private static Value evalProgn(Environment parent, Pair args) {
      Value result = nilValue;

      Value form;
      for(Pair curr = args; curr != nilValue; curr = curr.getCdr()) {
         form = curr.getCar();
         result = form.apply(parent);
      }

      return result;
   }

   private static Value expandBackquote(Value template, Environment env) {
      if(template instanceof Pair) {
         Value val = ((Pair)template).getCar();
         if(val == LispSymbol.UNQUOTE) {
            return template.apply(env);
         }

         if(val == LispSymbol.UNQUOTE_SPLICING) {
            return template.apply(env);
         }

         // iter is a dummy head cell, so appending needs no special case for an empty result; its
         // cdr is the real list.
         Pair iter = new ConsCellImpl(nilValue);
         Pair result = iter;

         for(Pair body = (Pair)template; body != nilValue; body = body.getCdr()) {
            Value subExpr = body.getCar();
            Value subRet = expandBackquote(subExpr, env);
            if(subExpr instanceof Pair && toList(subExpr).getCar() == LispSymbol.UNQUOTE_SPLICING) {
               // splice the elements of the expanded list into the result
               for(Pair iter2 = (Pair)subRet; iter2 != nilValue; iter2 = iter2.getCdr()) {
                  // The spliced value must be a Pair or the cast above throws. setCdr's return
                  // value serves as the new tail.
                  result = result.setCdr(new ConsCellImpl(iter2.getCar()));
               }
            } else {
               result = result.setCdr(new ConsCellImpl(subRet));
            }
         }

         return iter.getCdr();
      } else {
         return template;
      }
   }

   /**
    * (do* ((i 0 (+ i 1))) ((= i 3) r) body) binds each variable in a fork, with each init form
    * seeing the earlier bindings. While the end test is nil it runs body, then applies the step
    * forms in order, so a later step sees the already updated values. Finally the result forms run
    * as a progn.
    */
   private static Value evalDoStar(Pair args, Environment parent) {
      Pair ipair = toList(bodyOf(args));
      Pair plist = toList(bodyOf(args = args.getCdr()));
      Pair body = args.getCdr();
      Value expr = plist.getCar();
      Environment env = parent.fork();
      Vector ups = new Vector();

      while(ipair != nilValue) {
         Value bindings = ipair.getCar();
         LispSymbol sym;
         Value initVal;
         Pair iter;
         if(bindings instanceof Pair) {
            iter = (Pair)bindings;
            sym = (LispSymbol)iter.getCar();
            initVal = iter.getCdr().getCar().apply(env);
            env.setLocal(sym, initVal);
            // optional step form, evaluated after each pass
            initVal = iter.getCdr().getCdr().getCar();
            // Only variables with a non-nil step form are recorded for stepping.
            if(initVal != nilValue) {
               ups.addElement(sym);
               ups.addElement(initVal);
            }
         } else if(bindings instanceof LispSymbol) {
            sym = (LispSymbol)bindings;
            env.setLocal(sym, nilValue);
         }

         ipair = ipair.getCdr();
      }

      // The array alternates symbol and step form: index i holds the symbol and i + 1 its form.
      Value[] updates = new Value[ups.size()];
      ups.copyInto(updates);

      while(expr.apply(env) == nilValue) {
         evalProgn(env, body);

         for(int i = 0; i < updates.length; i += 2) {
            env.assign((LispSymbol)updates[i], updates[i + 1].apply(env));
         }
      }

      return evalProgn(env, plist.getCdr());
   }

   /**
    * The list is evaluated once in parent, and var is bound to each element in a fork. var is
    * reset to nil before the result form runs there, so (dolist (x '(1 2) x)) gives nil.
    */
   private static Value evalDolist(Pair args, Environment parent) {
      Pair def = toList(bodyOf(args));
      Pair body = args.getCdr();
      LispSymbol var = toSymbol(def.getCar());
      Pair list = toList(def.getCdr().getCar().apply(parent));
      Value result = def.getCdr().getCdr().getCar();
      Environment env = parent.fork();
      env.setLocal(var, nilValue);

      while(list != nilValue) {
         env.assign(var, list.getCar());
         evalProgn(env, body);
         list = list.getCdr();
      }

      env.assign(var, nilValue);
      return result.apply(env);
   }

   /**
    * The key form is evaluated once, and clause keys are never evaluated. A list of keys matches
    * if any element equals the value, t or otherwise matches anything, and a clause whose key is
    * nil is skipped. (case 2 ((1 2) 'a) (otherwise 'b)) gives a.
    */
   private static Value evalCase(Pair args, Environment parent) {
      Value match = evalBody(args, parent);
      Pair item = args.getCdr();

      while(item != nilValue) {
         Pair next = toList(bodyOf(item));
         item = item.getCdr();
         Value block = next.getCar();
         if(block != nilValue) {
            if(block instanceof Pair) {
               for(Pair keys = (Pair)block; keys != nilValue; keys = keys.getCdr()) {
                  if(keys.getCar().equals(match)) {
                     return evalProgn(parent, next.getCdr());
                  }
               }
            } else {
               if(block == trueValue || block == otherwiseSymbol) {
                  return evalProgn(parent, next.getCdr());
               }

               if(block.equals(match)) {
                  return evalProgn(parent, next.getCdr());
               }
            }
         }
      }

      return nilValue;
   }

   /**
    * A clause with only a test returns the test's own value; otherwise it returns the last value
    * of its body. When no test is true the result is nil.
    */
   private static Value evalCond(Pair args, Environment env) {
      Value pair;
      Pair list;
      while(args != nilValue) {
         list = toList(bodyOf(args));
         args = args.getCdr();
         pair = list.getCar();
         Value result = pair.apply(env);
         if(result != nilValue) {
            return list.getCdr() == nilValue ? result : evalProgn(env, list.getCdr());
         }
      }

      return nilValue;
   }

   /**
    * Arguments are evaluated in argEnv and chained after the dummy cell iter, which is what gets
    * passed on. list stops at the cell before the last argument, so its cdr holds that argument.
    */
   private static Value evalApply(Pair args, Environment argEnv, Environment env, boolean funcApply) {
      Value expr = evalBody(args, argEnv);
      Owner func = toFunction(expr, env);
      Pair pair = args.getCdr();
      ConsCellImpl iter = new ConsCellImpl(nilValue);
      Pair list = iter;

      while(pair != nilValue) {
         Pair item = new ConsCellImpl(evalBody(pair, argEnv));
         pair = pair.getCdr();
         list.setCdr(item);
         if(pair != nilValue) {
            list = item;
         }
      }

      // apply: the last argument is a list whose elements become the trailing arguments
      if(funcApply && list.getCdr().getCar() instanceof Pair) {
         // For apply, the last argument's elements replace it, so (apply f 1 '(2 3)) passes 1, 2
         // and 3.
         list.setCdr((Pair)list.getCdr().getCar());
      }

      return func.applyUnevaluated(iter, env);
   }

   /**
    * Arguments are sec, min, hour, date, month (1 to 12), year and an optional zone name, the same
    * order decode returns. The result is seconds since 1970, truncated to an int.
    */
   private static Value encodeUniversalTime(Pair args, Environment parent) {
      int sec = toInteger(evalBody(args, parent)).value;
      int min = toInteger(evalBody(args = args.getCdr(), parent)).value;
      int hour = toInteger(evalBody(args = args.getCdr(), parent)).value;
      int date = toInteger(evalBody(args = args.getCdr(), parent)).value;
      int month = toInteger(evalBody(args = args.getCdr(), parent)).value;
      int year = toInteger(evalBody(args = args.getCdr(), parent)).value;
      Value timeZone = evalBody(args.getCdr(), parent);
      String timeZoneString = timeZone == nilValue ? null : toText(timeZone).text;
      TimeZone zone = timeZoneString != null ? TimeZone.getTimeZone(timeZoneString) : TimeZone.getDefault();
      Calendar cal = Calendar.getInstance(zone);
      // getInstance starts at the current time, so every field down to MILLISECOND is overwritten
      // to keep no trace of it.
      cal.set(Calendar.DATE, date);
      cal.set(Calendar.MONTH, month - 1);
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, min);
      cal.set(Calendar.SECOND, sec);
      cal.set(Calendar.MILLISECOND, 0);
      long time = cal.getTime().getTime();
      return new NumberValue((int)(time / 1000L));
   }
}
