var inputsamples = [{name: "jsweb"}, {name: "world"}];

function main(params) {
    return {result: true, message: "hello " + params.name};
}
