/*
 * Evaluates built-in list operations, choosing the behaviour by the numeric id of the called
 * procedure. Argument forms arrive unevaluated in body. Most cases evaluate them left to right
 * with evalBody in the current environment, while cases that update a place read it unevaluated
 * with bodyOf and work in the lexical environment. A symbol place is reassigned directly. A
 * compound place has its arguments evaluated once into temporaries by mapEvalList, is read through
 * that form and is written back with setf, so its subforms run only once.
 */
package unnamed;

/**
 * Handles applying functions that create or operate with lists.
 */
public final class ListOpEvaluator extends SpecialForm {

    protected final Value evaluate(final Procedure fn, final Pair body, final Environment current, final Environment lexical) {
        final int id = fn.id;
        // An id with no case reaches the default branch and raises an undefined-function error.
        switch (id) {
            case 0: {
                // Special case for empty list.
                final Pair args = body == nilValue ? nilValue
                        : new ConsCellImpl(evalBody(body, current));
                // tail always points at the last cell, so each element is linked in constant time;
                // it moves to the cell that setCdr returns.
                Pair tail = args;

                for (Pair rest = body.getCdr(); rest != nilValue; rest = rest.getCdr()) {
                    tail = tail.setCdr(new ConsCellImpl(evalBody(rest, current)));
                }

                return args;
            }

            case 1:
                return toList(evalBody(body, current)).getCar();

            case 2: {
                return toList(evalBody(body, current)).getCdr();
            }

            case 3: {
                final Value list = evalBody(body, current);
                final Value n = evalBody(body.getCdr(), current);
                return toList(list).get(toInteger(n).value);
            }

            case 4: {
                final Value pair = evalBody(body, current);
                final Value n = evalBody(body.getCdr(), current);
                // The count argument is optional: when it evaluates to nil, last is called with 1.
                return toList(pair).last(n != nilValue ? toInteger(n).value : 1);
            }

            case 5: {
                final Value list = evalBody(body, current);
                return new NumberValue(toSequence(list).size());
            }

            case 6: {
                final Value limit = evalBody(body, current);
                // Here the count is the first argument and the list the second, and the count is
                // evaluated first.
                return toList(evalBody(body.getCdr(), current))
                    .nthcdr(toInteger(limit).value);
            }

            case 7:
            case 8: {
                // Id 7 copies the cells of every list but the last, which is linked in shared. Id
                // 8 joins the lists destructively.
                final boolean copy = id == 7;

                // Leading empty lists are skipped.
                Value result = evalBody(body, current);
                Pair rest = body.getCdr();

                // Skipping stops at the first non-nil list. If no argument remains after it, that
                // value is returned unchanged, so a lone list or all-nil arguments come back as
                // given.
                while (rest != nilValue && result == nilValue) {
                    result = toList(evalBody(rest, current));
                    rest = rest.getCdr();
                }
                if (rest != nilValue) {
                    if (copy) {
                        final ConsCellImpl out = new ConsCellImpl(toList(result).getCar());
                        Pair endt = out;
                        Pair list = toList(result).getCdr();

                        // Example with (1 2), (3) and (4 5): the cells for 1, 2 and 3 are copied.
                        // Reading (4 5) then empties rest, the loop breaks, and (4 5) becomes the
                        // shared tail of (1 2 3 4 5).
                        for (;;) {
                            if (list != nilValue) {
                                endt = endt.setCdr(new ConsCellImpl(list.getCar()));
                                list = list.getCdr();
                            } else {
                                list = toList(evalBody(rest, current));
                                rest = rest.getCdr();
                                if (rest == nilValue) break;
                            }
                        }

                        endt.setCdr(list); // Link.
                        result = out;

                    } else {
                        Pair endt = toList(result);
                        // Each non-empty list is spliced on with nconc and becomes the new endt,
                        // so the next splice starts from it. Empty lists are skipped so endt is
                        // never nil. The argument lists themselves are altered.
                        while (rest != nilValue) {
                            final Pair list = toList(evalBody(rest, current));
                            rest = rest.getCdr();
                            if (list != nilValue) {
                                endt.nconc(list);
                                endt = list;
                            }
                        }
                    }
                }

                return result;
            }

            case 9:
            case 10: {
                final boolean side = id == 10;

                //
                // (mapcar f l1 l2 ...); with side set the first list
                // is returned instead of the collected results.
                //

                final Owner function = toFunction(evalBody(body, current), lexical);

                Pair arg = body.getCdr();
                // One slot per remaining argument form. length ends as the size of the shortest
                // list, so extra elements of longer lists are ignored.
                final Pair sequences[] = new Pair[arg.size()];
                int length = Integer.MAX_VALUE;
                for (int i = 0; i < sequences.length; ++i) {
                    sequences[i] = toList(evalBody(arg, current));
                    arg = arg.getCdr();
                    length = Math.min(length, sequences[i].size());
                }

                // Results are pushed onto the front of a list that starts with one nil cell. The
                // final reverse restores call order and puts that nil cell first, where getCdr
                // drops it. With side set, result keeps the head of the first list even though
                // sequences[0] is advanced in the loop.
                Pair result = side ? sequences[0] : new ConsCellImpl(nilValue);
                // argt is a single argument list reused for every call: each round overwrites the
                // cars of the cells after its first with the current element of each list.
                Pair argt = new ConsCellImpl(sequences.length + 1);

                for (int i = 0; i < length; ++i) {
                    Pair xrest = argt.getCdr();

                    for (int j = 0; j < sequences.length; ++j) {
                        xrest.setCar(sequences[j].getCar());
                        xrest = xrest.getCdr();
                        sequences[j] = sequences[j].getCdr();
                    }

                    final Value x = function.applyUnevaluated(argt, lexical);

                    if (!side) result.push(x);
                }

                return side ? result : ((Pair)result.reverse()).getCdr();
            }

            //
            // (getf plist indicator default)
            //

            case 11: {
                Pair rest = toList(evalBody(body, current));
                final Pair args = body.getCdr();
                final Value indicator = evalBody(args, current);
                // The default form is evaluated even when the key is found.
                final Value defaultValue = evalBody(args.getCdr(), current);

                // The list is read in key-value steps, and an odd-length list throws once a key
                // has no value cell. Example: with (a 1 b 2) and indicator b, the first step skips
                // a and the second returns 2.
                while (rest != nilValue) {
                    if (rest.getCdr() == nilValue) {
                        throw new IllegalStateException("Malformed property list.");
                    }

                    final Value key = rest.getCar();
                    final Pair cdr = rest.getCdr();

                    if (indicator.equals(key)) return cdr.getCar();

                    rest = cdr.getCdr();
                }

                return defaultValue;
            }

            case 12: {
                // Only the indicator is evaluated here, and it is evaluated in the lexical
                // environment.
                final Value place = bodyOf(body);
                final Value indicator = evalBody(body.getCdr(), lexical);

                final LispSymbol set;
                if (place instanceof Pair) {
                    set = NodeRegistry.newTemporary();
                    final Environment newEnv = lexical.fork();
                    final Pair form = mapEvalList((Pair)place, lexical, newEnv);
                    final Pair list = toList(form.apply(newEnv));
                    final Pair newList = removeFromPlist(list, indicator);
                    // removeFromPlist gives null when the indicator is absent; then nothing is
                    // written and nil is returned.
                    if (newList != null) {
                        newEnv.setLocal(set, newList);
                        newEnv.setf(form, set);
                        return Value.TRUE;
                    }
                } else {
                    final Pair list = toList(place.apply(lexical));
                    final Pair newList = removeFromPlist(list, indicator);
                    if (newList != null) {
                        lexical.assign(toSymbol(place), newList);
                        return Value.TRUE;
                    }
                }

                return nilValue;
            }

            case 13:
                return evalMember(body, current, lexical);

            // evalSearch tells these apart: 14 returns the list without matches, 15 returns an
            // index and 16 returns the matching element.
            case 14:
            case 15:
            case 16:
                return evalSearch(id, body, current, lexical);

            case 17:
                return toList(evalBody(body, current)).reversedCopy();

            case 18:
                return toList(evalBody(body, current)).reverse();

            case 19: {
                final Value k = evalBody(body, current);
                final Value v = evalBody(body.getCdr(), current);
                return new ConsCellImpl(k, toList(v));
            }

            case 20:
                return toList(evalBody(body, current)).copy();

            case 21: {
                final Value sequence = evalBody(body, current);
                return sequence instanceof Pair ? trueValue : nilValue;
            }

            case 22:
                return evalSortWithKey(body, current, lexical);

            case 23:
                return evalShuffle(body, current);

            case 24: {
                // The item is evaluated before the place is read, and the new cell shares the old
                // list as its tail.
                final Value item = evalBody(body, lexical);
                final Value sequence = bodyOf(body.getCdr());

                final LispSymbol set;
                if (sequence instanceof Pair) {
                    set = NodeRegistry.newTemporary();
                    final Environment newEnv = lexical.fork();
                    final Value form = mapEvalList((Pair)sequence, lexical, newEnv);
                    final Value seq = new ConsCellImpl(item, toList(form.apply(newEnv)));
                    newEnv.setLocal(set, seq);
                    // This branch returns whatever setf returns, while the symbol branch returns
                    // the new list itself.
                    return newEnv.setf(form, set);
                } else {
                    final Value seq = new ConsCellImpl(item, toList(sequence.apply(lexical)));
                    lexical.assign(toSymbol(sequence), seq);
                    return seq;
                }
            }

            case 25: {
                final Value place = bodyOf(body);

                final LispSymbol set;
                if (place instanceof Pair) {
                    set = NodeRegistry.newTemporary();
                    final Environment newEnv = lexical.fork();
                    final Pair form = mapEvalList((Pair)place, lexical, newEnv);
                    final Pair list = toList(form.apply(newEnv));
                    // The rest of the list is stored back and its first element returned, so the
                    // stored list is one cell shorter.
                    newEnv.setLocal(set, toList(list.getCdr()));
                    newEnv.setf(form, set);
                    return list.getCar();
                } else {
                    final Pair seq = toList(place.apply(lexical));
                    lexical.assign(toSymbol(place), toList(seq.getCdr()));
                    return seq.getCar();
                }
            }

            case 26: {
                final Value pair = bodyOf(body);
                final Value obj = bodyOf(body.getCdr());
                // Neither argument is evaluated up front. The first argument is a form whose first
                // element yields the target cell, the second yields the new value, and the cell is
                // changed in place.
                return toList(toList(pair).getCar().apply(lexical)).setCar(obj.apply(lexical));
            }

            case 27: {
                final Value pair = bodyOf(body);
                final Value obj = bodyOf(body.getCdr());
                return toList(toList(pair).getCar().apply(lexical))
                    .setCdr(toList(obj.apply(lexical)));
            }

            case 28: {
                // The first argument is a two-element form of list and index expressions, and the
                // second argument supplies the value.
                final Value sequence = bodyOf(body);
                final Pair rest = body.getCdr();
                return toList(toList(sequence).getCar().apply(lexical))
                    .set(toInteger(toList(sequence).getCdr().getCar().apply(lexical)).value,
                         bodyOf(rest).apply(lexical));
            }

            case 29: {
                Pair pair = toList(bodyOf(body));
                final Pair form = body.getCdr();

                // The first argument is a two-element form: an unevaluated property-list place and
                // an indicator expression evaluated here. The new value is evaluated before the
                // list is read.
                final Value key = pair.getCar();
                final Value index = pair.getCdr().getCar().apply(lexical);
                final Value newValue = evalBody(form, lexical);

                final LispSymbol set;
                if (key instanceof Pair) {
                    set = NodeRegistry.newTemporary();
                    final Environment newEnv = lexical.fork();
                    final Pair form0 = mapEvalList(toList(key), lexical, newEnv);
                    final Pair list = toList(form0.apply(newEnv));
                    // putInPlist can return a list with new leading cells, so the result is always
                    // written back to the place.
                    final Pair newList = putInPlist(list, index, newValue);
                    newEnv.setLocal(set, newList);
                    newEnv.setf(form0, set);
                } else {
                    final Pair list = toList(key.apply(lexical));
                    final Pair newList = putInPlist(list, index, newValue);
                    lexical.assign(toSymbol(key), newList);
                }

                return newValue;
            }

            default:
                throw undefinedFunction(fn);
        }
    }

    private static Value evalMember(final Pair body, final Environment current, final Environment lexical) {
        final Value item = evalBody(body, current);
        Pair rest;
        final Pair sequence = toList(evalBody(rest = body.getCdr(), current));
        rest = rest.getCdr();

        Owner test = null;
        Owner key = null;

        // Options come as keyword-value pairs. Only key and test are accepted, anything else
        // throws, and a repeated keyword overwrites the earlier value.
        while (rest != nilValue) {
            final String kw = toSymbol(evalBody(rest, current)).getName();
            Value value;
            value = evalBody(rest = rest.getCdr(), current);
            rest = rest.getCdr();

            // key function
            if (kw.equals("key")) key = toFunction(value, lexical);
            else if (kw.equals("test")) test = toFunction(value, lexical);
            else throw new IllegalArgumentException("Unknown keyword: " + kw);
        }

        return sequence.member(item, key, test, lexical);
    }

    private static Value evalSearch(final int id, final Pair body, final Environment current, final Environment lexical) {
        final Value item = evalBody(body, current);
        Pair rest;
        Pair sequence = toList(evalBody(rest = body.getCdr(), current));
        rest = rest.getCdr();

        Owner test = null;
        Owner key = null;
        boolean from_end = false;
        int start = 0;
        int end = Integer.MAX_VALUE;
        int count = Integer.MAX_VALUE;

        // Besides key and test, only from-end, start, end and count are accepted. from-end is on
        // only for a value equal to trueValue.
        while (rest != nilValue) {
            final String kw = toSymbol(evalBody(rest, current)).getName();
            Value value;
            value = evalBody(rest = rest.getCdr(), current);
            rest = rest.getCdr();

            // key function
            if (kw.equals("key")) key = toFunction(value, lexical);
            else if (kw.equals("test")) test = toFunction(value, lexical);
            else if (kw.equals("from-end")) from_end = value.equals(trueValue);
            else if (kw.equals("start")) start = toInteger(value).value;
            else if (kw.equals("end")) {
                end = (value == nilValue ? end : toInteger(value).value);
                // An end of nil keeps the default, and a negative end or count means no limit.
                if (end < 0) end = Integer.MAX_VALUE;
            } else if (kw.equals("count")) {
                count = (toInteger(value).value);
                if (count < 0) count = Integer.MAX_VALUE;
            }
            else throw new IllegalArgumentException("Unknown keyword: " + kw);
        }

        // With from-end the [start, end) range is mirrored onto the copied list.

        int length = 0;
        // Example: length 5, start 1, end 3 covers original indices 1 and 2, which sit at 3 and 2
        // in the reversed copy. The range therefore becomes start 5 - 3 = 2, end 5 - 1 = 4.
        if (from_end) {
            sequence = (Pair)sequence.reversedCopy();
            length = sequence.size();

            final int mstart = start;
            start = length - Math.min(end, length);
            end = length - mstart;
        }

        Value result;

        if (id == 14) {
            // Without from-end the list is copied so the delete works on a copy. With from-end it
            // already works on the reversed copy, which is reversed back afterwards.
            if (!from_end) sequence = (Pair)sequence.copy();
            result = sequence.delete(item, key, test, start, end, count, lexical);
            if (from_end) result = ((Pair)result).reverse();

        } else if (id == 15) {
            result = sequence.position(item, key, test, start, end, lexical);
            // Maps a reversed-copy index back to the original list; for example, index 1 in a
            // 5-element list becomes 5 - 1 - 1 = 3.
            if (from_end && result != nilValue) result = new NumberValue(length - 1 - ((NumberValue)result).value);

        } else {
            result = sequence.find(item, key, test, start, end, lexical);
        }

        return result;
    }

    private static Value evalSortWithKey(final Pair body, final Environment current, final Environment lexical) {
        Owner key = null;

        final Pair sequence = toList(evalBody(body, current));
        final Pair args = body.getCdr();
        final Owner predicate = toFunction(evalBody(args, current), lexical);

        for (Pair rest = args.getCdr(); rest != nilValue;) {
            final String keyword = toSymbol(evalBody(rest, current)).getName();
            rest = rest.getCdr();

            if (keyword.equals("key")) {
                key = toFunction(evalBody(rest, current), lexical);
            } else {
                throw new IllegalArgumentException("Unknown keyword: " + keyword);
            }

            rest = rest.getCdr();
        }

        // Only the key keyword is supported.

        final Value[] sequenceArray = new Value[sequence.size()];

        // Create array to sort:
        ListIterator reader = new ListIterator(sequence);
        for (int i = 0; reader.hasNext(); ++i) sequenceArray[i] = reader.next();

        // Preallocated argument lists handed to the comparator; arg1 exists only when a key
        // function was given.
        final ConsCellImpl arg2 = new ConsCellImpl(3);
        final ConsCellImpl arg1 = key != null ? new ConsCellImpl(2) : null;

        final PairComparator comparator = new PairComparator(arg1, key, lexical, arg2, predicate);
        ArrayUtils.sort(sequenceArray, comparator);

        // Write the sorted values back into the list:
        int i = 0;
        // The sorted values go back into the original cells, so the caller's list is sorted in
        // place and its head cell is returned.
        for (Pair rest = sequence; rest != nilValue; rest = rest.getCdr()) rest.setCar(sequenceArray[i++]);

        return sequence;
    }

    private static Value evalShuffle(final Pair body, final Environment current) {
        final Pair sequence = toList(evalBody(body, current));

        // Only the start and end keywords are supported.

        int start = 0;
        // -1 marks an unset end and is replaced by the array length when shuffling. An end of nil
        // keeps this default.
        int end = -1;

        for (Pair rest = body.getCdr(); rest != nilValue;) {
            final String keyword = toSymbol(evalBody(rest, current)).getName();
            final Value value = evalBody(rest = rest.getCdr(), current);

            if (keyword.equals("start")) {
                start = toInteger(value).value;
            } else if (keyword.equals("end")) {
                end = (value == nilValue ? end : toInteger(value).value);
            } else {
                throw new IllegalArgumentException("Unknown keyword: " + keyword);
            }

            rest = rest.getCdr();
        }

        final Value[] sequenceArray = new Value[sequence.size()];
        final ListIterator reader = new ListIterator(sequence);
        for (int i = 0; reader.hasNext(); ++i) sequenceArray[i] = reader.next();

        ArrayUtils.shuffle(sequenceArray, start, end < 0 ? sequenceArray.length : end);

        // Write the values back into the list:
        int i = 0;
        for (Pair rest = sequence; rest != nilValue; rest = rest.getCdr()) rest.setCar(sequenceArray[i++]);

        return sequence;
    }

    private static Pair removeFromPlist(final Pair list, final Value indicator) {
        // A dummy head cell lets the first key be removed by the same relinking as later keys.
        // Example: removing a from (a 1 b 2) sets the dummy's cdr to (b 2), which is returned;
        // null means the indicator was not found.
        final ConsCellImpl head = new ConsCellImpl(nilValue, list);
        for (Pair rest = head; rest != nilValue; rest = rest.nthcdr(2)) {
            final Pair pair = rest.getCdr();
            if (pair.getCar().equals(indicator)) {
                rest.setCdr(pair.nthcdr(2));
                return head.getCdr();
            }
        }
        return null;
    }

    /**
     * An existing key has its value cell updated in place, and the same list is returned. A
     * missing key is prepended as two new cells; for example, putting b 2 into (a 1) gives (b 2 a
     * 1). Odd-length lists throw.
     */
    private static Pair putInPlist(final Pair list, final Value indicator, final Value value) {
        final Pair head = list;
        for (Pair rest = list; rest != nilValue;) {
            if (rest.getCdr() == nilValue) {
                throw new IllegalStateException("Malformed property list.");
            }

            final Value key = rest.getCar();
            final Pair cdr = rest.getCdr();

            if (indicator.equals(key)) {
                cdr.setCar(value);
                return head;
            }

            rest = cdr.getCdr();
        }

        return new ConsCellImpl(indicator, new ConsCellImpl(value, head));
    }

    // Binds every argument of the form to a fresh symbol in the given environment.
    private static Pair mapEvalList(final Pair list, final Environment env, final Environment tempEnv) {
        // The head of the form is kept as is. Each argument is evaluated in env, bound to a new
        // temporary in tempEnv and pushed onto the front, and the final reverse restores argument
        // order. Example: (f a b) becomes (f t1 t2), with t1 and t2 bound to the values of a and
        // b.
        final Pair result = new ConsCellImpl(list.getCar());
        Pair rest = list.getCdr();
        for (; rest != nilValue; rest = rest.getCdr()) {
            final LispSymbol sym = NodeRegistry.newTemporary();
            tempEnv.setLocal(sym, rest.getCar().apply(env));
            result.push(sym);
        }
        return (Pair)result.reverse();
    }

}
