// Runs each input sample through an API's main and prints its input and output (cli.Main test).
function testsamples(main, inputsamples) {
    for (var i = 0; i < inputsamples.length; i++) {
        var input = inputsamples[i];
        var output = main(input);
        print("input: " + utils.jsonStringify(input));
        print("output: " + utils.jsonStringify(utils.convertNashornObj(output)));
    }
}
