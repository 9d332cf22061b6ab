/* The demo bank's helpers, injected into its pages with the automaton's other scripts. */
var DemoBank = {
    confirm: function (amount) {
        document.getElementById('amount').value = amount;
        document.getElementById('confirm').click();
    }
};
