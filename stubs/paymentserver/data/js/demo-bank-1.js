/* The demo bank's helpers, injected into its pages with the automaton's other scripts. */
var DemoBank = {
    confirm: function (amount) {
        document.getElementById('amount').value = amount;
        document.getElementById('confirm').click();
    },
    /* puts each value into the input of that name (several values into name-0, name-1, ...) */
    fill: function (values) {
        for (var name in values) {
            [].concat(values[name]).forEach(function (value, i) {
                var input = document.getElementsByName(Array.isArray(values[name]) ? name + '-' + i : name)[0];
                if (input) input.value = value;
            });
        }
    },
    /* taps the page's image keyboard at a point given in percent of its size */
    tap: function (x, y) {
        var pad = document.getElementById('keys');
        pad.dispatchEvent(new MouseEvent('click', {clientX: pad.offsetLeft + pad.offsetWidth * x / 100,
            clientY: pad.offsetTop + pad.offsetHeight * y / 100}));
    }
};
